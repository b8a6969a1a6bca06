/*
 * Static helpers used across the app for string checks, debug-only logging, dialogs, time and
 * stream conversion, images kept in external storage, and the OOBA exchange with the server. A
 * request is built as JSON according to its mode and posted over plain HTTP. The answer's body is
 * read as a string, parsed as JSON, and split into a code and a message. A registration answer
 * becomes a Token whose seed is decrypted with the app's RSA private key, and any project id and
 * number it carries are saved as preferences.
 */
package com.raldenor.andmob5.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.raldenor.andmob5.R;
import com.raldenor.andmob5.algorithm.OTPAlgorithmYang;
import com.raldenor.andmob5.model.Company;
import com.raldenor.andmob5.model.Token;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsYang {
    // server times arrive in UTC in this format
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Milliseconds; the same value is used for both the connect timeout and the socket read
     * timeout.
     */
    private static final int HTTP_TIMEOUT = 30000;

    /**
     * Whitespace counts as present, so " " returns true.
     */
    public static boolean exists(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(String s) {
        return !exists(s);
    }

    public static void print(Throwable e) {
        // Outside debug mode the exception is dropped with no output.
        if (Constants.DEBUG_MODE)
            e.printStackTrace();
    }

    public static void log(String tag, String msg) {
        if (Constants.DEBUG_MODE)
            Log.d(tag, msg);
    }

    public static String giveMeString(Context context, int id) {
        return context.getString(id);
    }

    public static void giveMeErrorDialog(Context context, String msg) {
        new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(msg)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * True only for API levels 11 to 13.
     */
    public static boolean isAndroid3_x() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static byte[] copyOfRange(byte[] from, int start, int end) {
        return Arrays.copyOfRange(from, start, end);
    }

    public static boolean doesStringMatchBase64RegX(String s) {
        // At least one full 4-character group is required, so "" fails. "QUJD", "QUI=" and "QU=="
        // pass; any whitespace or line break fails.
        return s.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
    }

    public static boolean doesStringLength4Times(String s) {
        // "" passes, since 0 % 4 is 0.
        return s.length() % 4 == 0;
    }

    public static String getStringFromInputStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine removes line breaks, so lines are joined with nothing between them: "a\nb"
        // comes back as "ab". Closing the reader also closes the stream that was passed in.
        while ((line = reader.readLine()) != null)
            sb.append(line);
        reader.close();
        return sb.toString();
    }

    // a UTC server time in the given format, shown in the local time zone; unparsable input as is
    public static String convert2LocalDateTimeStr(String serverTime, String format) {
        try {
            // Parsing uses UTC and formatting uses the default time zone, so on a device at UTC+2
            // the shown time is two hours later than the server time.
            SimpleDateFormat utc = new SimpleDateFormat(format, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(format, Locale.US).format(utc.parse(serverTime));
        } catch (Exception e) {
            // Any failure, including a null or badly formatted input, returns the input unchanged.
            return serverTime;
        }
    }

    public static String getImageName(String url) {
        // Without a '/' the index is -1, so the whole string is returned; a URL ending in '/'
        // gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static void setImageViewImageFromStorage(ImageView iv, String name) {
        File f = new File(new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME), name);
        // A missing file leaves the ImageView's current image in place.
        if (f.exists())
            iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
    }

    /**
     * Posts an OOBA request as JSON. register: a = sid, b = pn; update: a = new FCM id;
     * unregister: a = serial, b = "unregister"; response: a = sid, b = "Y" or "N".
     */
    public static HttpResponse sendHTTPPost(String url, int mode, Context context, String a, String b) throws Exception {
        JSONObject json = new JSONObject();
        // A mode that matches no case leaves the body as {} and still posts it.
        switch (mode) {
            case Constants.OOBA_REGISTER_MODE:
                // Registration also sends the current FCM token, the app's public key in Base64
                // and the device id.
                json.put("sid", a).put("pn", b).put("regId", FirebaseInstanceId.getInstance().getToken())
                        .put("publicKey", CryptoYang.getPublicKeyBase64(context)).put("deviceId", DeviceId.get(context));
                break;
            case Constants.OOBA_UPDATE_MODE:
                json.put("deviceId", DeviceId.get(context)).put("regId", a);
                break;
            case Constants.OOBA_UNREGISTER:
                json.put("sn", a).put("deviceId", DeviceId.get(context)).put("action", b);
                break;
            case Constants.OOBA_RESPONSE:
                json.put("sid", a).put("response", b);
                break;
        }
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(HTTP_TIMEOUT).setSocketTimeout(HTTP_TIMEOUT).build());
        post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
        // android's own org.apache.http.conn.ssl classes hide httpclient's, so its default (TLS) socket
        // factories can't load: plain http connections only
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
        // Each call builds a new client. Any HTTP status is returned, so the caller must check the
        // code in the body.
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(sockets)).build().execute(post);
    }

    public static String getResponseBody(HttpResponse response) throws IOException {
        // A response without an entity gives "", which parseResponseJson then rejects.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public static JSONObject parseResponseJson(String s) throws JSONException {
        return new JSONObject(s);
    }

    public static int parseResponseCode(JSONObject json) {
        // A missing or non-numeric code gives -1.
        return json.optInt("code", -1);
    }

    public static String parseResponseMsg(JSONObject json) {
        // A missing msg gives "".
        return json.optString("msg");
    }

    /**
     * The token of a registration answer; its seed comes encrypted with the app's RSA public key.
     * The project id and number are also kept as preferences, which Dao gives to tokens added later.
     */
    public static Token parseJSONStringToToken(String s, Context context) throws Exception {
        JSONObject json = new JSONObject(s);
        // The seed travels as Base64 text; it is decoded, decrypted with the RSA private key and
        // read as UTF-8.
        String seed = new String(CryptoYang.decryptUsingRSAPrivate(context, Base64.decode(json.getString("seed"))), "UTF-8");
        // getString throws JSONException when tn or sn is missing; a missing suite becomes "".
        Token token = OTPAlgorithmYang.profileConstructorThree(json.getString("tn"), json.getString("sn"), seed, json.optString("suite"));
        token.setDps_url(json.getString("dps_url"));
        // The null fallbacks keep absent fields null, so the exists checks below and in
        // Company.supplement treat them as missing.
        token.setProjectID(json.optString("projectID", null));
        token.setProjectNumber(json.optString("projectNumber", null));
        token.setRegID(json.optString("regId", null));

        JSONObject companyJson = json.optJSONObject("company");
        // A company is attached only when the answer has a company object; any field it lacks
        // stays null.
        if (companyJson != null) {
            Company company = new Company();
            company.setCompanyId(companyJson.optString("companyId", null));
            company.setCompanyName(companyJson.optString("companyName", null));
            company.setCompanyLogoName(companyJson.optString("companyLogoName", null));
            company.setCompanyLogoUrl(companyJson.optString("companyLogoUrl", null));
            company.setCompanyUpdateUrl(companyJson.optString("companyUpdateUrl", null));
            token.setCompany(company);
        }

        // A preference is overwritten only by a non-empty value, so an answer without a project id
        // or number keeps the saved ones.
        if (exists(token.getProjectID()))
            Constants.saveStringPref(context, Constants.OOBA_ProjectID, token.getProjectID());
        if (exists(token.getProjectNumber()))
            Constants.saveStringPref(context, Constants.OOBA_ProjectNumber, token.getProjectNumber());
        return token;
    }
}
