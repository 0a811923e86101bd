/*
 * Builds JSON request bodies for the book service. getClassfyDetailRS and getClassfyDetailRS2
 * share one cached object, and getCloudBooksRS keeps its own. The first call to a cached builder
 * fills every field, including fixed ones such as typecode, Pinst, version and networktype. Later
 * calls overwrite only the changing fields and serialize the result, so each output depends on the
 * calls made before it. The obtain* methods build a new object on every call and return it
 * unserialized. Most of them catch and print JSONException, but obtainAllBookSortRJ passes it to
 * the caller.
 */
package com.obrerio.book.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestJSONCreater {

    /**
     * ctx is read only when the cache is created, so version and networktype keep the values from
     * that first call for the life of the process.
     */
    public static String getClassfyDetailRS(int PersonalFlag, int StartIndex, int Count,
                                            String ClassID, String Condition, Context ctx, boolean Asc) {
        if (classfyDetailRS == null) {
            classfyDetailRS = new JSONObject();
            try {
                classfyDetailRS
                        .put("PersonalFlag", PersonalFlag)
                        .put("typecode", "ebook")
                        .put("Pinst", "")
                        .put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", StartIndex).put("Count", Count)
                        .put("ClassID", ClassID)
                        .put("Asc", Asc)
                        .put("Condition", Condition)
                        .put("version", MyApp.getAndroidVersion())
                        .put("networktype", NetUtils.getNetTypeForLog(ctx));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only the per-request fields are rewritten; put replaces the earlier value stored
            // under the same key, and typecode and Pinst stay as first set.
            try {
                classfyDetailRS
                        .put("PersonalFlag", PersonalFlag)
                        .put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", StartIndex).put("Count", Count)
                        .put("Asc", Asc)
                        .put("ClassID", ClassID)
                        .put("Condition", Condition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The string is a snapshot of the shared object at this moment, so the next call cannot
        // change a result that was already returned.
        return classfyDetailRS.toString();
    }

    /**
     * Asc is an int here, so after this call the shared object holds Asc as a number until
     * getClassfyDetailRS puts a boolean back.
     */
    public static String getClassfyDetailRS2(int PersonalFlag, int StartIndex, int Count,
                                             String Condition, int Asc) {
        // Shares the cache with getClassfyDetailRS: if that method ran first, version and
        // networktype from its call stay in this request, its ClassID does not.
        if (classfyDetailRS == null) {
            // A cache created here has no ClassID, version or networktype key.
            classfyDetailRS = new JSONObject();
            try {
                classfyDetailRS
                        .put("PersonalFlag", PersonalFlag)
                        .put("typecode", "ebook")
                        .put("Pinst", "")
                        .put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", StartIndex).put("Count", Count)
                        .put("Asc", Asc)
                        .put("Condition", Condition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // This request filters by no class, so a ClassID left by getClassfyDetailRS goes.
                classfyDetailRS.remove("ClassID");
                classfyDetailRS
                        .put("PersonalFlag", PersonalFlag)
                        .put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", StartIndex).put("Count", Count)
                        .put("Asc", Asc)
                        .put("Condition", Condition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return classfyDetailRS.toString();
    }


    /*
     * 获取云书架信息
     */
    public static String getCloudBooksRS(int startIndex, int count, Context ctx) {
        if (cloudBooksRS == null) {
            cloudBooksRS = new JSONObject();
            try {
                // PersonalFlag is stored as the string "1". The bookcase condition, empty search
                // and "All" condition are written only once, because later calls never change
                // them.
                cloudBooksRS.put("PersonalFlag", "1").put("typecode", "ebook")
                        .put("Pinst", "").put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", startIndex).put("Count", count)
                        .put("PersonalCondition", "Bookcase")
                        .put("SearchContent", "").put("Condition", "All")
                        .put("GetInfoName", "")
                        .put("version", MyApp.getAndroidVersion())
                        .put("networktype", NetUtils.getNetTypeForLog(ctx));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // SessionId is read again on every call, so a new session replaces the cached one
                // while the paging fields change with each request.
                cloudBooksRS.put("SessionId", MyApp.getSessionId())
                        .put("StartIndex", startIndex).put("Count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cloudBooksRS.toString();
    }

    /**
     * Everything is passed in, including session, version and network type, and a new object is
     * built each time, so no state is shared between calls.
     */
    public static JSONObject obtainAddPersonalRJ(String SessionId, String BookId,
                                                 String Content, int rank, String Condition, int version, String networktype) {
        JSONObject AddPersonalInfoTo = new JSONObject();
        try {
            AddPersonalInfoTo.put("SessionId", SessionId).put("BookId", BookId)
                    .put("Content", Content).put("rank", rank)
                    .put("Condition", Condition).put("version", version)
                    .put("networktype", networktype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AddPersonalInfoTo;
    }

    /**
     * Any JSONException reaches the caller instead of being printed.
     */
    public static JSONObject obtainAllBookSortRJ(int personalFlag, String typecode,
                                                 String pinst, String SessionId, int StartIndex, int Count, boolean asc,
                                                 String Condition, int version, String networktype) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("PersonalFlag", personalFlag).put("typecode", typecode)
                .put("Pinst", pinst).put("SessionId", SessionId)
                .put("StartIndex", StartIndex).put("Count", Count)
                .put("Asc", asc).put("Condition", Condition)
                .put("version", version).put("networktype", networktype);

        return json;
    }

    /**
     * version and networktype are read from MyApp and NetUtils on every call, unlike the cached
     * builders.
     */
    public static JSONObject obtainGetCataLogRJ(String BookId,
                                                boolean Streamingreadflag, Context ctx) {
        JSONObject json = new JSONObject();
        try {
            json.put("Streamingreadflag", Streamingreadflag)
                    .put("BookId", BookId)
                    .put("version", MyApp.getAndroidVersion())
                    .put("networktype", NetUtils.getNetTypeForLog(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Unlike getCloudBooksRS, this carries no version or networktype field, and every field comes
     * from the caller.
     */
    public static JSONObject obtainGetPersonalRJ(int PersonalFlag,
                                                 String typecode, String Pinst, String SessionId, int StartIndex,
                                                 int Count, String PersonalCondition, String SearchContent,
                                                 String condition, String getInfoName) {
        JSONObject GetPersonalInfoFrom = new JSONObject();
        try {
            GetPersonalInfoFrom.put("PersonalFlag", PersonalFlag)
                    .put("typecode", typecode).put("Pinst", Pinst)
                    .put("SessionId", SessionId).put("StartIndex", StartIndex)
                    .put("Count", Count)
                    .put("PersonalCondition", PersonalCondition)
                    .put("SearchContent", SearchContent)
                    .put("Condition", condition)
                    .put("GetInfoName", getInfoName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return GetPersonalInfoFrom;
    }

    /**
     * Shared by getClassfyDetailRS and getClassfyDetailRS2. It stays null until one of them runs
     * first, then lives for the process.
     */
    private static JSONObject classfyDetailRS; // Request for classfy detail
    // information, cached object
    private static JSONObject cloudBooksRS; // Request for cloud books, cached
    // object
}
