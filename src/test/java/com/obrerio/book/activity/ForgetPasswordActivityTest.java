/*
 * Checks the forgotten-password form opened from the login screen. The name must be non-empty and
 * the email well formed before any request goes out. A name and email that do not match get the
 * server's reason as a toast, and a match finishes the screen with a toast showing a masked
 * address.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

	/** 登录页→忘记密码：用户名、邮箱必填且格式正确；与账号不符时显示服务器的原因，相符时显示邮件已发送 */
	@Test
	public void aResetMailGoesOnlyToTheAccountsOwnAddress() throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent());
		// The login screen opens the picker when it starts, so that activity is taken off here
		// before the forget link's activity is read.
		AppRun.next(login, ChooseLibraryActivity.class);
		login.findViewById(R.id.forget_password).performClick();
		ForgetPasswordActivity forget = AppRun.next(login, ForgetPasswordActivity.class);

		submit(forget, "", "reader@mail.example");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		submit(forget, "reader", "reader.mail.example");
		assertEquals("Email格式不正确", ShadowToast.getTextOfLatestToast());
		submit(forget, "reader", "guest@mail.example");
		// Only the server can tell that the pair does not match, so this toast is awaited.
		assertTrue(AppRun.await(() -> "用户名与邮箱不匹配".equals(ShadowToast.getTextOfLatestToast())));
		submit(forget, "reader", "reader@mail.example");
		assertTrue(AppRun.await(forget::isFinishing));
		assertEquals("重置密码的邮件已发送到 re***@mail.example", ShadowToast.getTextOfLatestToast());
	}

	private static void submit(ForgetPasswordActivity forget, String name, String email) {
		((EditText) forget.findViewById(R.id.et_name)).setText(name);
		((EditText) forget.findViewById(R.id.et_email)).setText(email);
		forget.findViewById(R.id.submit_btn).performClick();
	}
}
