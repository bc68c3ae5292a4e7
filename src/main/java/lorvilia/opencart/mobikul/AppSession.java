package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.SharedPreferences;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Opens a session of the shop's SOAP API with the app's SOAP login.
 */
public class AppSession {

    private final SharedPreferences configPrefs;

    public AppSession(Context context) {
        configPrefs = context.getSharedPreferences("configureView", Context.MODE_PRIVATE);
    }

    /**
     * Logs in with the SOAP user name and password kept in configureView and returns the session id.
     */
    public String createSession(HttpTransportSE transport) throws Exception {
        String namespace = configPrefs.getString("NAMESPACE", "login");
        SoapObject request = new SoapObject(namespace, "login");
        request.addProperty("username", configPrefs.getString("soapUserName", ""));
        request.addProperty("apiKey", configPrefs.getString("soapPassword", ""));
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        transport.call(namespace, envelope);
        return envelope.getResponse().toString();
    }
}
