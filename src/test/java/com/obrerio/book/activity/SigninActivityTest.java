/*
 * Tests the sign-up screen reached from the login screen's sign-in link, filling fields the way a
 * user does. The leave helper types into a field and moves the focus to another, which runs that
 * field's checks; hint returns a field's error text only while it is visible and null otherwise.
 * Local format checks are asserted at once, while the name and email checks against the server
 * answer later, so those asserts wait. The register button's enabled state follows all the checks
 * together.
 */
package com.obrerio.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrerio.book.AppRun;
import com.obrerio.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

	/** 登录页→注册：服务器校验用户名和邮箱是否已被使用，新用户注册成功后其名字即被占用；用户协议可打开 */
	@Test
	public void theServerRefusesTakenNamesAndRegistersANewOne() throws Exception {
		SigninActivity signin = open();
		// Leaving the name field with an existing account name starts the server check, whose
		// answer arrives later.
		leave(signin, R.id.et_name, "reader", R.id.et_email);
		assertTrue(AppRun.await(() -> "用户名已存在!请重新输入!".equals(hint(signin, R.id.name_hint))));
		leave(signin, R.id.et_email, "guest@mail.example", R.id.et_password);
		assertTrue(AppRun.await(() -> "电子邮箱已存在!请重新输入!".equals(hint(signin, R.id.email_hint))));

		// The agreement link opens ProtocolActivity on top of the sign-up screen, which is still
		// used afterwards.
		signin.findViewById(R.id.protocol).performClick();
		ProtocolActivity protocol = AppRun.next(signin, ProtocolActivity.class);
		assertEquals("用户协议", ((TextView) protocol.findViewById(R.id.tv)).getText().toString());

		((EditText) signin.findViewById(R.id.et_name)).setText("reader9");
		((EditText) signin.findViewById(R.id.et_email)).setText("reader9@mail.example");
		((EditText) signin.findViewById(R.id.et_password)).setText("abcdefgh");
		// With valid values in every field, the screen finishes once registration succeeds, and
		// the success toast is checked after that.
		signin.findViewById(R.id.signing_btn).performClick();
		assertTrue(AppRun.await(signin::isFinishing));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

		// A fresh sign-up screen now refuses the name just registered, so the registration reached
		// the server.
		SigninActivity again = open();
		leave(again, R.id.et_name, "reader9", R.id.et_email);
		assertTrue(AppRun.await(() -> "用户名已存在!请重新输入!".equals(hint(again, R.id.name_hint))));
	}

	/** 输入框失去焦点时本地校验：下划线开头、邮箱格式、密码长度、两次密码不一致 */
	@Test
	public void theFieldsAreCheckedWhenLeft() throws Exception {
		SigninActivity signin = open();
		leave(signin, R.id.et_name, "_reader", R.id.et_email);
		assertEquals("用户名不能使用下划线开头或结尾!", hint(signin, R.id.name_hint));
		leave(signin, R.id.et_email, "reader@mail", R.id.et_password);
		assertEquals("电子邮箱格式不正确!", hint(signin, R.id.email_hint));
		// Three characters is under the eight-character minimum.
		leave(signin, R.id.et_password, "abc", R.id.et_password_confirm);
		assertEquals("密码不足8位或超过20位", hint(signin, R.id.pwd1_hint));
		((EditText) signin.findViewById(R.id.et_password)).setText("abcdefgh");
		leave(signin, R.id.et_password_confirm, "abcdefgx", R.id.et_name);
		assertEquals("两次密码输入不一致", hint(signin, R.id.pwd2_hint));
	}

	/** 注册按钮起初不可用：只填一个6位密码时不能注册 */
	@Test
	public void registerStaysDisabledForASixCharacterPassword() throws Exception {
		SigninActivity signin = open();
		// Six characters is under the minimum and every other field is empty, so the button stays
		// disabled.
		leave(signin, R.id.et_password, "abcdef", R.id.et_password_confirm);
		assertFalse(signin.findViewById(R.id.signing_btn).isEnabled());
	}

	/** 各项都通过后，再改成不合格的值或服务器报用户名已存在时，注册按钮重新不可用 */
	@Test
	public void registerIsDisabledAgainWhenAFieldTurnsBad() throws Exception {
		SigninActivity signin = open();
		View register = signin.findViewById(R.id.signing_btn);
		// All four fields pass, the name and email also passing the server, so the button is
		// enabled.
		leave(signin, R.id.et_name, "reader8", R.id.et_email);
		leave(signin, R.id.et_email, "reader8@mail.example", R.id.et_password);
		leave(signin, R.id.et_password, "abcdefgh", R.id.et_password_confirm);
		leave(signin, R.id.et_password_confirm, "abcdefgh", R.id.et_name);
		assertTrue(register.isEnabled());
		// A confirmation that differs by one letter disables the button again without any server
		// call.
		leave(signin, R.id.et_password_confirm, "abcdefgx", R.id.et_name);
		assertFalse(register.isEnabled());
		leave(signin, R.id.et_password_confirm, "abcdefgh", R.id.et_name);
		// Restoring the confirmation and then leaving a taken name disables the button once the
		// server answers.
		leave(signin, R.id.et_name, "reader", R.id.et_email);
		assertTrue(AppRun.await(() -> !register.isEnabled()));
	}

	private static SigninActivity open() throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent());
		// LoginActivity starts the library chooser on launch; taking that start first means the
		// next start read is the sign-up screen.
		AppRun.next(login, ChooseLibraryActivity.class);
		login.findViewById(R.id.signin).performClick();
		return AppRun.next(login, SigninActivity.class);
	}

	/** Types into a field, then moves the focus on, which runs the screen's checks of that field. */
	private static void leave(SigninActivity signin, int field, String value, int nextField) {
		EditText edit = (EditText) signin.findViewById(field);
		// The field takes the focus before the text is set, so moving the focus to nextField is a
		// focus loss on this field.
		edit.requestFocus();
		edit.setText(value);
		signin.findViewById(nextField).requestFocus();
	}

	private static String hint(SigninActivity signin, int id) {
		TextView hint = (TextView) signin.findViewById(id);
		return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
	}
}
