/*
 * Gates entry to the companion screen behind a one-time license acceptance. On creation it reads a
 * stored flag. If the flag is set, it launches the companion and closes at once. Otherwise it
 * checks this device's product name against a raw XML whitelist: an unlisted device first gets a
 * warning dialog that either exits or goes on to the license dialog. Accepting stores the flag and
 * launches the companion, and declining just closes. Metrics gets the context before any counter
 * is incremented on these paths.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.pridarix.logging.Metrics;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EULAActivity extends Activity {

    public final static String TAG="com.pridarix.companion.EULAActivity";

    /**
     * Lets the anonymous dialog listeners reach this activity; onDestroy sets it back to null.
     */
    private EULAActivity _instance;

    @Override
    public void onCreate(Bundle pSavedState){
        super.onCreate(pSavedState);

        setContentView(R.layout.dummy);
        _instance = this;

        //initialize metrics
        Metrics.setContext(this);

        // The flag's key comes from a string resource, and eulaAccept writes under that same key,
        // so both places must keep using R.string.eula_accepted.
        final SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
 
        // Defaults to false, so a fresh install with no stored value takes the license path.
        boolean v = sp.getBoolean(getString(R.string.eula_accepted), false);
        if(v){
            Log.d(TAG,"EULA previously accepted. Proceeding to Companion app");

            //start companion app
            launchCompanion();
            // Closing right after the launch keeps this gate out of the back stack, so Back from
            // the companion does not return here.
            myfinish();
        } else {
            //Metrics
            Metrics.inc("First time launched");

            if(deviceInWhitelist(this)) {
               showEULADialog();
            } else {
                //Metrics
                Metrics.inc("Device not in Whitelist");

                //Device not in whitelist. Show support dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.unsupported_msg));
				builder.setTitle(getString(R.string.unsupported_title));
                builder.setNegativeButton(getString(R.string.ac_continue), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface pDialog, int id) {
                            pDialog.dismiss();

                            Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        showEULADialog();
                                    }
                                };
                            // Shows the license dialog through the stored instance once the
                            // warning has been dismissed.
                            _instance.runOnUiThread(r);
                            
                        }
                    });
                builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface pDialog, int id) {
                            pDialog.dismiss();
                            _instance.myfinish();
                        }
                    });

                AlertDialog d = builder.create();
                // Not cancelable, so Back or an outside tap cannot close the dialog without a
                // choice, which would leave the blank layout showing.
                d.setCancelable(false);
                d.show();
                return;
            }
     
        }   
    }

    private void showEULADialog(){
         AlertDialog.Builder builder = new AlertDialog.Builder(_instance);
         builder.setTitle(getString(R.string.eula_title));
         // A TextView with HTML text and LinkMovementMethod makes links in the license text
         // tappable, which a plain dialog message would not do.
         TextView message = new TextView(this);
         message.setPadding(20,20,20,20);
         message.setText(Html.fromHtml(getString(R.string.eula_msg)));
         message.setMovementMethod(LinkMovementMethod.getInstance());
         builder.setView(message);

         // One listener serves both buttons and picks accept or decline from the button constant
         // it is given.
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                 
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                
                     if(which == DialogInterface.BUTTON_POSITIVE){
                         eulaAccept();
                     } else if(which == DialogInterface.BUTTON_NEGATIVE){
                         eulaDecline();
                     }
                 }
             };

         builder.setNegativeButton(getString(R.string.eula_decline), listener);
         builder.setPositiveButton(getString(R.string.eula_accept), listener);

         AlertDialog d = builder.create();
         d.setCancelable(false);
         d.show();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        _instance = null;
    }

    private void launchCompanion(){
        // The class name is used as an action string, so this implicit intent resolves only if
        // some activity declares that action in an intent filter.
        Intent i = new Intent(WelcomeActivity.class.getName());
        this.startActivity(i);
    }
  

    /**
     * Builds an XPath query from the product name, for example /devices/device[product='foo'], and
     * takes the first match. If that entry has no minSDKVersion child, any version passes. With
     * minSDKVersion 14, an SDK level of 16 passes and 10 fails. Any parse or number error is
     * caught, so the result stays false.
     */
    public static boolean deviceInWhitelist(Context context){
        boolean result = false;
    
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = "/devices/device[product='" + Build.PRODUCT +"']";

        Resources res = context.getResources();
        InputStream whitelistStream = res.openRawResource(R.raw.whitelist);
        InputSource inputSource = new InputSource(whitelistStream);
        try {
            NodeList nodes = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);

            if(nodes != null && nodes.getLength() > 0){
                Node node = nodes.item(0);
                expression += "/minSDKVersion";
                Node node2 = (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
                if(node2 == null){
                    //no min sdk version found. So all are supported
                    result = true;
                } else {
                    String version = node2.getTextContent();
                    if(Build.VERSION.SDK_INT >= Integer.parseInt(version))
                        result = true;
                }

            }
            
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            try {
                whitelistStream.close();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    
        Log.d(TAG, "Device product:" + Build.PRODUCT + " model:" + Build.MODEL + " version:" + Build.VERSION.SDK_INT + (result ? "" : " NOT") + " in whitelist");
        return result;
    }




    public void eulaAccept(){
        Log.d(TAG, "User accepted EULA");
        //update metrics
        Metrics.inc("EULA accepted");

        //load default preferences
        SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        
        //set 'eula-accepted' flag to true
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getString(R.string.eula_accepted),  true);
        // commit writes synchronously, so the flag is saved before the companion starts and this
        // activity closes.
        editor.commit();
        
        //launch companion
        launchCompanion();
        //finish
        this.myfinish();
    }

    private void myfinish(){
        this.finish();
    }
    public void eulaDecline(){
        Log.d(TAG, "User declined EULA");
        //update metrics
        Metrics.inc("EULA declined");
        // Declining stores nothing, so the license flow appears again on the next launch.
        this.myfinish();
    }
}
