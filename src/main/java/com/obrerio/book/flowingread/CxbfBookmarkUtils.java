/*
 * Sends a reader's progress, offline reading logs and bookmark or note records to the server, and
 * pulls saved progress and bookmarks back. Each public method builds a JSON body, either with
 * JSONObject or by joining strings, and hands it with an action name to
 * NetRequester.getDataFromServer as a POST. The Callback passed with it logs success or failure.
 * On onReLoad most methods call themselves again with the same arguments, but
 * uploadOfflinereadingLog only logs. getBookMarks merges the reply into bookmark and underline
 * lists kept in SharedPreferences, and getReadingBook asks the reading screen to jump by sending a
 * message to the handler given to the constructor.
 */
package com.obrerio.book.flowingread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CxbfBookmarkUtils
{
	/**
	 * Used for the network-type lookup and for every SharedPreferences read and write below.
	 */
	Context context;
	NetRequester requester;
	/**
	 * Only getReadingBook posts to this handler.
	 */
	Handler handler;

	public CxbfBookmarkUtils(Context context, Handler handler)
	{
		this.context = context;
		requester = new NetRequester(context);
		this.handler = handler;
	}

	/**
	 * 上传图书进度
	 * 
	 * @param SessionId
	 *            SESSIONID
	 * @param BookId
	 *            图书ID
	 * @param StartParam
	 *            当前段落下标
	 * @param StartCharIndex
	 *            当前页首字在段落中的位置
	 * @param DeviceId
	 *            用户设备的deviceid
	 */
	public void addReadingBook(final String SessionId, final String bookId, final int StartParam,
			final int StartCharIndex, final String DeviceId)
	{
		// A JSONException here is only printed, and the request below is still sent with whatever
		// keys were put before the failure.
		JSONObject json = new JSONObject();
		try {
			json.put("SessionId", SessionId);
			json.put("BookId", bookId);
			json.put("StartParam", StartParam);
			json.put("StartCharIndex", StartCharIndex);
			json.put("DeviceId", DeviceId);
			json.put("version", MyApp.getAndroidVersion());
			json.put("networktype", NetUtils.getNetTypeForLog(context));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		requester.getDataFromServer("AddReadingBook", HttpRequest.HttpMethod.POST, json.toString(), new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				LogUtils.i("上传读书进度成功" + "result：" + body);
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i("上传读书进度失败：" + errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				LogUtils.i("重载");
				// The retry reuses the captured arguments unchanged, so it sends the same body as
				// the first call.
				addReadingBook(SessionId, bookId, StartParam, StartCharIndex, DeviceId);
			}
		});
	}

	private boolean comparison(JSONObject bookmarkJson, JSONObject underlineJson)
	{
		return false;
	}

	/**
	 * 保存一条离线阅读日志，然后上传全部离线日志
	 */

	public void addOffReadingBook(String bookid, int isflag,int sumpage,int nowpage, float readjd, String starttime, String endtime, double lengthtime,int offlinetimes)
	{
		// The log is stored under "OFFLINEREADLIST" plus offlinetimes in the OFFLINE_LOG
		// preferences file, so a repeated offlinetimes value replaces the earlier entry;
		// offlinetimes itself is not put in the JSON.
		JSONObject json = new JSONObject();
		try
		{
			json.put("bookid", bookid);
			json.put("isflag", isflag);
			json.put("sumpage", sumpage);
			json.put("nowpage", nowpage);
			// readjd and lengthtime are put as doubles, and JSONObject rejects NaN and infinity
			// with a JSONException; the catch then skips both the save and the upload.
			json.put("readjd", readjd);
			json.put("starttime", starttime);
			json.put("endtime", endtime);
			json.put("lengthtime", lengthtime);
			// Saving before uploading makes this entry part of the set that
			// uploadOfflinereadingLog sends.
			SharedPreferencesUtil.writeSharePreferences(context, "OFFLINEREADLIST"+offlinetimes, json.toString(), CxbfGlobal.OFFLINE_LOG);
			Log.i("offlinereadlist", json.toString());
			uploadOfflinereadingLog();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void uploadOfflinereadingLog()
	{
		// The stored JSON strings are joined by the collection's toString, so two entries give
		// text like "[{...}, {...}]" and none gives "[]". Their order follows the map that getAll
		// returns. The whole text is sent as one string value, escaped inside the outer JSON.
		String offlinereadlist = context.getSharedPreferences(CxbfGlobal.OFFLINE_LOG, Context.MODE_PRIVATE).getAll().values().toString();
		Log.i("获取到的保存过的离线日志数组集合", offlinereadlist);
		JSONObject json = new JSONObject();
		try
		{
			json.put("userid", CxbfGlobal.USER_ID);
			json.put("username", CxbfGlobal.USER_NAME);
			json.put("empname", MyApp.getLoginbean().getEmpname());
			json.put("pinstid", MyApp.getLoginbean().getPinstId());
			json.put("version", MyApp.getAndroidVersion());
			json.put("networktype", NetUtils.getNetTypeForLog(context));
			json.put("offlinereadlist", offlinereadlist);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		requester.getDataFromServer("AddOffReadBook", HttpRequest.HttpMethod.POST, json.toString(), new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				// Stored logs are cleared only after a successful upload; after a failure they
				// stay in OFFLINE_LOG and go out with the next call.
				SharedPreferencesUtil.delAllSharePreferences(context, CxbfGlobal.OFFLINE_LOG);
				LogUtils.i("上传读书进度成功" + "result：" + body);
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i("上传读书进度失败：" + errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				// Unlike the other methods, a reload here does not resend the offline logs.
				LogUtils.i("重载");
			}
		});
	}

	/**
	 * 添加书签或笔记
	 * 
	 * @param SessionId
	 *            sessionid
	 * @param BookId
	 *            图书ID
	 * @param StartParam
	 *            开始段落下标
	 * @param EndParam
	 *            结束段落下标
	 * @param StartCharIndex
	 *            起始段中首字位置
	 * @param EndCharIndex
	 *            结束段尾位置
	 * @param Text
	 *            标记的原文
	 * @param Note
	 *            笔记内容（type是NOTE是不能为空）
	 * @param Color
	 *            type=MARK时颜色值
	 * @param Type
	 *            类型：0原先的书签（可不传），BOOKMARK:书签，MARK:划线，NOTE:笔记
	 */

	public void addBookMarkArray(final String Ruid, final String SessionId, final String BookId,
			final String StartPara, final String EndPara, final String StartCharIndex, final String EndCharIndex,
			final String Text, final String Note, final String Color, final String Type)
	{
		// Only Text and Note are escaped with JSONObject.quote, and a null there becomes the text
		// "null". Every other argument is pasted between quotes as is, so it must not contain a
		// quote or backslash. All values reach the server as strings; for example StartPara "12"
		// becomes "StartParam":"12".
		String json = "{\"Ruid\":\"" + Ruid + "\",\"SessionId\":\"" + SessionId + "\",\"BookId\":\"" + BookId
				+ "\",\"StartParam\":\"" + StartPara + "\",\"EndParam\":\"" + EndPara + "\",\"StartCharIndex\":\""
				+ StartCharIndex + "\",\"EndCharIndex\":\"" + EndCharIndex + "\",\"Text\":"
				+ JSONObject.quote(String.valueOf(Text)) + ",\"Note\":" + JSONObject.quote(String.valueOf(Note))
				+ ",\"Color\":\"" + Color + "\",\"Type\":\"" + Type + "\"}";

		requester.getDataFromServer("AddBookMarkArray", HttpRequest.HttpMethod.POST, json, new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				LogUtils.i(body + "上传参数");
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i(errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				addBookMarkArray(Ruid, SessionId, BookId, StartPara, EndPara, StartCharIndex, EndCharIndex, Text, Note,
						Color, Type);
			}
		});
	}

	public void addBookMarkArray(final JSONArray bookMarkList)
	{
		// The array's own toString supplies valid JSON for BookMarkList, while the version and
		// network type are pasted between quotes unescaped.
		String json = "{\"BookMarkList\":" + bookMarkList + ",\"version\":\"" + MyApp.getAndroidVersion()
				+ "\",\"networktype\":\"" + NetUtils.getNetTypeForLog(context) + "\"}";
		requester.getDataFromServer("AddBookMarkArray", HttpRequest.HttpMethod.POST, json, new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				// The log names the Type of the first record only.
				LogUtils.i(body + bookMarkList.optJSONObject(0).optString("Type") + "上传参数成功");
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i(errInfo + "上传书签笔记失败");
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				addBookMarkArray(bookMarkList);
			}
		});
	}

	/**
	 * 删除书签或笔记
	 * 
	 * @param SessionId
	 *            SESSIONID
	 * @param RuidList
	 *            书签的RUID数组 ["ruid1","ruid2",...]
	 */
	public void delBookMark(final String SessionId, final List<String> ruidList)
	{
		// The list goes in through List.toString, which gives text like [a, b] with no quoting of
		// its own, so each element must already carry its JSON quotes.
		String json = "{\"SessionId\":\"" + SessionId + "\",\"RuidList\":" + ruidList + ",\"version\":\""
				+ MyApp.getAndroidVersion() + "\",\"networktype\":\"" + NetUtils.getNetTypeForLog(context) + "\"}";
		requester.getDataFromServer("DelBookMark", HttpRequest.HttpMethod.POST, json, new Callback<JSONObject>()
		{

			@Override
			public void onSuccess(JSONObject result, String body)
			{
				LogUtils.i(body);
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i(errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				delBookMark(SessionId, ruidList);
			}
		});
	}

	/**
	 * 获取图书的书签或笔记
	 * 
	 * @param SessionId
	 *            SESSIONID
	 * @param BookId
	 *            图书ID
	 * @param Type
	 *            类型 书签:BOOKMARK 划线:MARK 笔记:NOTE 为空获取全部
	 */
	public void getBookMarks(final String SessionId, final String bookId, final String type)
	{
		// type is pasted in unescaped. Per the javadoc an empty type asks for all kinds, while a
		// null becomes the text "null".
		String json = "{\"SessionId\":\"" + SessionId + "\",\"BookId\":\"" + bookId + "\",\"Type\":\"" + type + "\"}";
		requester.getDataFromServer("GetBookMark", HttpRequest.HttpMethod.POST, json, new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				try
				{
					// Both keys are per user and per book; for user name u1 and book 42 they are
					// BOOK_UNDERLINE_u1_42 and BOOK_MARK_u1_42. Both keys live in the
					// PREF_BOOKMARK preferences file.
					final String underlineKey = CxbfGlobal.PREF_UNDERLINE + "_" + CxbfGlobal.USER_NAME + "_"
							+ bookId;
					final String bookmarkKey = CxbfGlobal.PREF_BOOKMARK + "_" + CxbfGlobal.USER_NAME + "_" + bookId;
					// The reply is parsed again from body, not taken from result.
					JSONObject serverJson = new JSONObject(body);
					LogUtils.i("全部的书签笔记：" + body);
					// If the reply has no "bookmark" array this is null, so the first loop throws
					// and the catch below leaves the stored lists unchanged.
					JSONArray serverArray = serverJson.optJSONArray("bookmark");
					// A book with nothing stored yet starts from an empty array.
					String sharedBookMark = SharedPreferencesUtil.readSharePreferences(context, bookmarkKey,
							CxbfGlobal.PREF_BOOKMARK, "[]");
					LogUtils.i("本地的书签：" + sharedBookMark);

					String sharedUnderLine = SharedPreferencesUtil.readSharePreferences(context, underlineKey,
							CxbfGlobal.PREF_BOOKMARK, "[]");
					LogUtils.i("本地的笔记划线：" + sharedUnderLine);

					JSONArray bookmarkArray = new JSONArray(sharedBookMark);
					JSONArray underlineArray = new JSONArray(sharedUnderLine);
					JSONArray mergeBookMarkArray = new JSONArray();
					JSONArray mergeUnderLineArray = new JSONArray();

					// Server records with Type BOOKMARK go to the bookmark list; MARK, NOTE and
					// any other type go to the underline list.
					for (int i = 0; i < serverArray.length(); i++)
					{
						JSONObject obj = serverArray.optJSONObject(i);
						if (obj.optString("Type").equals("BOOKMARK"))
						{
							mergeBookMarkArray.put(obj);
						} else
						{
							mergeUnderLineArray.put(obj);
						}
					}

					// A local bookmark is kept only when no bookmark already in the merged list
					// starts in the same paragraph, so the server copy wins on a match. StartParam
					// is compared as text, so a server 12 and a local "12" both read as "12". Kept
					// local entries join the list being searched, so a second local bookmark in
					// the same paragraph is dropped too.
					for (int i = 0; i < bookmarkArray.length(); i++)
					{
						JSONObject localObject = bookmarkArray.optJSONObject(i);
						boolean flag = false;
						for (int j = 0; j < mergeBookMarkArray.length(); j++)
						{
							JSONObject serverObject = mergeBookMarkArray.optJSONObject(j);
							if (localObject.optString("StartParam").equals(serverObject.optString("StartParam")))
							{
								flag = true;
								break;
							}
						}
						if (!flag)
						{
							mergeBookMarkArray.put(localObject);
						}

					}

					// Same merge for underlines and notes: break flag skips the put on a match, so
					// two different notes starting in the same paragraph collapse to the first one
					// found.
					for (int i = 0; i < underlineArray.length(); i++)
					{
						flag: {
							JSONObject localObject = underlineArray.optJSONObject(i);
							for (int j = 0; j < mergeUnderLineArray.length(); j++)
							{
								JSONObject serverObject = mergeUnderLineArray.optJSONObject(j);
								if (localObject.optString("StartParam").equals(serverObject.optString("StartParam")))
								{
									break flag;
								}
							}
							mergeUnderLineArray.put(localObject);
						}

					}

					LogUtils.i("保存到本地的书签：" + mergeBookMarkArray.toString());
					// The merged lists replace what was stored under these keys.
					SharedPreferencesUtil.writeSharePreferences(context, bookmarkKey, mergeBookMarkArray.toString(),
							CxbfGlobal.PREF_BOOKMARK);

					LogUtils.i("保存到本地的笔记：" + mergeUnderLineArray.toString());
					SharedPreferencesUtil.writeSharePreferences(context, underlineKey, mergeUnderLineArray.toString(),
							CxbfGlobal.PREF_BOOKMARK);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i(errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				getBookMarks(SessionId, bookId, type);
			}
		});
	}

	/**
	 * 获取图书的阅读进度
	 * 
	 * @param SessionId
	 *            SESSIONID
	 * @param BookId
	 *            图书ID
	 * @param deviceType
	 *            设备类型
	 */
	public void getReadingBook(final String SessionId, final String bookId, final String deviceType)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("SessionId", SessionId);
			json.put("BookID", bookId);
			json.put("DeviceType", deviceType);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		requester.getDataFromServer("GetReadingBook", HttpRequest.HttpMethod.POST, json.toString(), new Callback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject result, String body)
			{
				LogUtils.i("获得读书进度成功" + body);
				// Only a reply with code 1 is acted on.
				if (result.optInt("code") == 1)
				{
					// The value, read under the key spelled startparar_charindex, is expected to
					// look like "12_5". The part before the first underscore, here "12", is the
					// paragraph index. A value with no underscore makes substring throw.
					String startparam_charindex = result.optString("startparar_charindex");
					String startParagraph = startparam_charindex.substring(0,startparam_charindex.indexOf("_"));
					// Paragraph "0" is treated as no saved position, so no jump is sent.
					if (!startParagraph.equals("0"))
					{
						int serverPage = CxbfReaderUtil.getParaIxLocationPage(Integer.parseInt(startParagraph));
						// The server's page is compared with the last page saved on this device,
						// stored under PAGESBMARK plus cxbfId with default 0. A message goes out
						// only when the two differ.
						int lastPage = SharedPreferencesUtil.getPrefInt(context, CxbfGlobal.PREF_PAGESBMARK + CxbfGlobal.cxbfId, 0);
						if (serverPage != lastPage)
						{
						// 通知阅读界面跳转到服务器记录的页
						Message msg = new Message();
						// The receiving handler must treat what 5 as a page jump and read the
						// target page from obj as an Integer.
						msg.what = 5;
						msg.obj = serverPage;
						handler.sendMessage(msg);
						}
					}
				}
			}

			@Override
			public void onFailure(String errInfo)
			{
				LogUtils.i(errInfo);
			}

			@Override
			public void onReLoad(LoginBean loginbean)
			{
				getReadingBook(SessionId, bookId, deviceType);
			}
		});
	}
}
