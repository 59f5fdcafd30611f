/*
 * Drives the native PKCS#11 layer straight through P11 with no window, checking the formats and
 * rules the GUI jobs depend on. Every test starts from a reset HSM state and an initialised
 * library, and leaves with logout, closed session and finalisation. prepareToken is the shared
 * setup: it gives a slot a token with known SO and user PINs. Failures are checked by exact
 * message, which has the form "function: CKR_code".
 */
package p11cat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import p11cat.model.AuthState;

/** The rules the token jobs rest on, as the program meets them through P11: formats, sessions, logins, PINs. */
class NativeRulesTest
{
	/**
	 * Deleting the state file before initialize means each test sees uninitialised tokens,
	 * whatever earlier tests did.
	 */
	@BeforeEach
	void start() throws Exception
	{
		Gui.resetHsm();
		P11.initialize();
	}

	/**
	 * This runs after every test, including ones that never opened a session or logged in.
	 * sessionRules shows that these calls do not throw in that state.
	 */
	@AfterEach
	void stop()
	{
		P11.logout();
		P11.closeSession();
		P11.finalizeP11();
	}

	/**
	 * Matches the whole message, not only the return code, so a changed prefix such as "C_Login"
	 * fails the test as well.
	 */
	static void fails(String message, Executable call)
	{
		Exception e = assertThrows(Exception.class, call);
		assertEquals(message, e.getMessage());
	}

	/** Admin login, token with SO PIN "so-1234" and user PIN "user-1234", then logout. */
	static void prepareToken(long slot) throws Exception
	{
		P11.openSession(slot);
		P11.loginGeneric("ADMIN,secret123");
		P11.initToken(slot, "so-1234", "rules");
		P11.logout();
		P11.loginSO("so-1234");
		P11.initPin("user-1234");
		P11.logout();
	}

	@Test
	void infoStringsAreKeyValuePairs() throws Exception
	{
		// Three slots, numbered 0 to 2, are present.
		assertArrayEquals(new long[] {0, 1, 2}, P11.getSlotList());
		String slot = P11.getSlotInfo(1);
		assertTrue(slot.startsWith("slotDescription=HSM stand-in slot 1,"), slot);
		// Each comma-separated entry must split into exactly two parts. The -1 limit keeps a
		// trailing empty value, so "serialNumber=" passes as two parts.
		for (String info : new String[] {P11.getInfo(), slot, P11.getTokenInfo(1)})
			for (String pair : info.split(","))
				assertTrue(pair.split("=", -1).length == 2, pair);
		assertArrayEquals(new boolean[] {false, false}, P11.getTokenAndPinInitStatus(1));
		fails("C_GetSlotInfo: CKR_SLOT_ID_INVALID", () -> P11.getSlotInfo(7));
	}

	@Test
	void sessionRules() throws Exception
	{
		P11.closeSession();
		P11.closeSession();
		P11.logout();
		assertEquals(0, P11.getAuthState());
		fails("no session open: CKR_SESSION_HANDLE_INVALID", () -> P11.loginUser("user-1234"));
		// A missing file still yields a non-empty info string instead of an exception.
		assertTrue(P11.getBackupInfo("/nonexistent/file").length() > 0);
	}

	@Test
	void tokenInitialisationRules() throws Exception
	{
		P11.openSession(0);
		fails("C_InitToken: CKR_USER_NOT_LOGGED_IN", () -> P11.initToken(0, "so-1234", "t"));
		prepareToken(0);
		assertArrayEquals(new boolean[] {true, true}, P11.getTokenAndPinInitStatus(0));
		assertTrue(P11.getTokenInfo(0).startsWith("label=rules,"));
		fails("C_InitToken: CKR_PIN_INCORRECT", () -> P11.initToken(0, "so-0000", "again"));
		P11.initToken(0, "so-1234", "again");
		// Re-initialising with the right SO PIN keeps the token initialised but resets the user
		// PIN flag to false.
		assertArrayEquals(new boolean[] {true, false}, P11.getTokenAndPinInitStatus(0), "re-initialising clears the user PIN");
	}

	@Test
	void loginAndPinRules() throws Exception
	{
		prepareToken(0);
		fails("C_Login: CKR_PIN_INCORRECT", () -> P11.loginUser("user-0000"));
		assertTrue(new AuthState(P11.getAuthState()).isZero());
		assertTrue(new AuthState(P11.loginSO("so-1234")).isSO());
		// Only one identity may be logged in per session.
		fails("C_Login: CKR_USER_ANOTHER_ALREADY_LOGGED_IN", () -> P11.loginUser("user-1234"));
		fails("C_SetPIN: CKR_PIN_LEN_RANGE", () -> P11.setPin("so-1234", "1"));
		fails("C_SetPIN: CKR_PIN_INCORRECT", () -> P11.setPin("so-0000", "so-5678"));
		P11.logout();
		// the SO and user deletions need the administrator
		assertEquals(0x2L, P11.loginUser("user-1234"));
		fails("HSM_DeleteUser: CKR_USER_NOT_LOGGED_IN", () -> P11.deleteUser());
		P11.logout();
		assertEquals(0x20000000L, P11.loginGeneric("ADMIN,secret123"));
		P11.deleteUser();
		assertArrayEquals(new boolean[] {true, false}, P11.getTokenAndPinInitStatus(0));
		P11.deleteSO();
		assertArrayEquals(new boolean[] {false, false}, P11.getTokenAndPinInitStatus(0));
	}

	@Test
	void genericLoginRules() throws Exception
	{
		P11.openSession(2);
		String key = System.getProperty("user.dir") + "/stubs/hsm/admin_key.pem";
		// Each of these is refused with the same code: a wrong password, an unknown user, a wrong
		// key passphrase, and a key file given to the password user ADMIN.
		fails("C_Login: CKR_PIN_INCORRECT", () -> P11.loginGeneric("ADMIN,wrong"));
		fails("C_Login: CKR_PIN_INCORRECT", () -> P11.loginGeneric("NOBODY,secret123"));
		fails("C_Login: CKR_PIN_INCORRECT", () -> P11.loginGeneric("ADMIN_KEY," + key + "#wrong"));
		fails("C_Login: CKR_PIN_INCORRECT", () -> P11.loginGeneric("ADMIN," + key + "#keypass"));
		fails("C_Login: CKR_DEVICE_ERROR", () -> P11.loginGeneric("ADMIN_KEY,:cs2:cyb:USB0"));
		assertEquals(0L, P11.getAuthState());
		// Only the key user with the right passphrase logs in; the failed attempts leave the state
		// at 0.
		assertEquals(0x20000000L, P11.loginGeneric("ADMIN_KEY," + key + "#keypass"));
	}
}
