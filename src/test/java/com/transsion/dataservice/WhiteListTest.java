package com.transsion.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.transsion.dataservice.http.HttpUtils;
import com.transsion.dataservice.http.RsaEcsPKCS1Encrypter;
import com.transsion.dataservice.provider.DCSConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WhiteListTest extends DcsTestCase {
    /**
     * Hands com.example.caller the authorization, sets iapp_list's period to 12 hours and a
     * 24-hour pull delay ("pd").
     */
    private static final String SERVER_CONFIG =
            "{\"data\":[\"com.example.caller\"],\"period\":{\"iapp_list\":12},\"ver\":3,\"pd\":24}";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The round trip below only works if HttpUtils uses the same AES mode, padding and IV.
     */
    private static Cipher aes(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec("abcdefghijk1mnop".getBytes()));
        return cipher;
    }

    @Test
    public void doPostIsReadableByKeyHolderAndReturnsAnswerInClear() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // A fresh key pair replaces the client's public key, so the stub server holds the matching
        // private key.
        HttpUtils.PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String[] received = new String[2];
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The request body is "<AES payload, Base64>,<RSA-wrapped AES key, Base64>".
                String[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split(",");
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] key = rsa.doFinal(Base64.getDecoder().decode(body[1]));
                received[0] = new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(body[0])),
                        StandardCharsets.UTF_8);
                // The "ver" header carries doPost's third argument.
                received[1] = exchange.getRequestHeaders().getFirst("ver");
                // The answer goes back AES-encrypted with the client's own key and Base64-encoded;
                // doPost must return it decrypted.
                byte[] answer = Base64.getEncoder().encode(
                        aes(Cipher.ENCRYPT_MODE, key).doFinal(SERVER_CONFIG.getBytes(StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (Exception e) {
                // Any failure answers 500 with no body, so the assertions below fail rather than
                // hang.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();

        String answer = HttpUtils.doPost("http://127.0.0.1:" + server.getAddress().getPort() + "/tsidlist", "hello", 2);
        assertEquals("hello", received[0]);
        assertEquals("2", received[1]);
        assertEquals(SERVER_CONFIG, answer);
    }

    @Test
    public void verifyOfTextTakesBase64SignatureOfThatText() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // verify takes the plain text and a Base64 MD5withRSA signature; one changed letter must
        // fail.
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("hello".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        RsaEcsPKCS1Encrypter verifier =
                new RsaEcsPKCS1Encrypter(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertTrue(verifier.verify("hello", signature));
        assertFalse(verifier.verify("hellO", signature));
    }

    private DCSConfigManager managerWithStoredConfig(String config) {
        // Clears the singleton so getInstance reads the stored config again.
        ReflectionHelpers.setStaticField(DCSConfigManager.class, "sInstance", null);
        app.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS, 0).edit()
                .putString("dcs_app_list", config).commit();
        return DCSConfigManager.getInstance(app);
    }

    @Test
    public void serverConfigAuthorizesItsListAndGivesPeriodsInHours() {
        DCSConfigManager manager = managerWithStoredConfig(SERVER_CONFIG);
        assertEquals(Constants.AUTH_OK, manager.authorize("com.example.caller"));
        assertEquals(Constants.AUTH_FAIL, manager.authorize("com.example.other"));
        // Periods are given in hours: 12 becomes 12 * INTERVAL_HOUR ms. A missing key returns the
        // default as it is, not scaled.
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, manager.getPeriod("iapp_list", 0));
        assertEquals(7, manager.getPeriod("napp_list", 7));
    }

    @Test
    public void configNextPullTimeIsStoredOnceAndEmptyAnswerRenewsIt() throws Exception {
        SharedPreferences settings = app.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS, 0);
        long before = System.currentTimeMillis();
        DCSConfigManager manager = managerWithStoredConfig(SERVER_CONFIG);
        // A config stored without "npt" gets one at least pd = 24 hours ahead.
        long npt = new JSONObject(settings.getString("dcs_app_list", null)).getLong("npt");
        assertTrue(npt >= before + 24 * AlarmManager.INTERVAL_HOUR);

        // A stored npt is taken as it is.
        String stored = settings.getString("dcs_app_list", null);
        managerWithStoredConfig(stored);
        assertEquals(stored, settings.getString("dcs_app_list", null));

        // "{}": nothing changed on the server; the lists stay and the next pull moves on.
        Thread.sleep(5);
        ReflectionHelpers.callInstanceMethod(manager, "updateServerConfig",
                ClassParameter.from(String.class, "{}"), ClassParameter.from(Context.class, app));
        JSONObject renewed = new JSONObject(settings.getString("dcs_app_list", null));
        assertNotEquals(npt, renewed.getLong("npt"));
        assertEquals("com.example.caller", renewed.getJSONArray("data").getString(0));
        assertEquals(Constants.AUTH_OK, manager.authorize("com.example.caller"));
    }
}
