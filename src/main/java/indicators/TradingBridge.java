/*
 * Encrypts workspace text with a DES key derived from the workspace key, queues save and load
 * requests, and routes each reply back to the caller's own callback. saveWorkspace and
 * loadWorkspace pass this object to the request queue as its handler and store the caller's
 * callback in pendingCallbacks under the returned message id; onSaved, onError and
 * onWorkspaceLoaded remove that entry and forward to it. setWorkspaceKey must come first, because
 * both requests return -1 while no key is set, and it drops the cached cipher key so the next use
 * rebuilds it. The remaining members cover ad consent, menus, order entry and fixed feature
 * answers.
 */
package indicators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Portfolio.AccountInfo;
import com.ralvevex.ChartProCommon.Portfolio.AddOrder;
import com.ralvevex.ChartProCommon.Service.ResponseHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSnapshot;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.WorkspaceLoadHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSaveHandler;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.WorkspaceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;

import variant.AppVariant;

public abstract class TradingBridge implements AppVariant, WorkspaceSaveHandler, WorkspaceLoadHandler {
    /**
     * The single feature key; getFeatureKeys hands out this same array, not a copy.
     */
    private static final String[] featureNames = new String[]{
            "adsForFree"
    };

    /**
     * DES key built lazily by resolveCipherKey; it is null before first use and again after each
     * setWorkspaceKey.
     */
    private SecretKey cipherKey;
    /**
     * Workspace key as last set. It is sent with every request and is also the source of the
     * cipher key; while it is null, save and load are refused.
     */
    private String encodedKey;
    /**
     * Raw map from message id (a boxed int) to the handler awaiting that reply; every access
     * synchronizes on the map itself.
     */
    private HashMap pendingCallbacks = new HashMap();

    /**
     * Supplied by subclasses; requestConsent calls it only when the status is still UNKNOWN and
     * the request location is in the EEA or unknown.
     */
    protected abstract void showConsentForm(final Activity activity);

    /**
     * DESKeySpec uses the first 8 bytes of the UTF-8 encoding and throws InvalidKeyException if
     * there are fewer, so the string needs at least 8 bytes; any further bytes are ignored.
     */
    public static SecretKey createDesKey(String encodedKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        DESKeySpec keySpec = new DESKeySpec(encodedKey.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * Pushes data through an already initialized cipher in chunks of 1024 blocks and collects all
     * output, finishing with doFinal so padding is added when encrypting or stripped when
     * decrypting.
     */
    private static byte[] runCipher(Cipher desEncryption, byte[] data) throws IOException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        // Both buffers are sized as 1024 cipher units, the input buffer being 8192 bytes for DES's
        // 8-byte block.
        int blockSize  = desEncryption.getBlockSize(),

        //(1)use the Cipher to estimate the buffer it requires
        outputSize = desEncryption.getOutputSize(blockSize),

        //(2)set up input buffer
        bufferInSize  = blockSize*1024,
        bufferOutSize = outputSize*1024;

        byte[] bufferIn  = new byte[bufferInSize ];
        byte[] bufferOut = new byte[bufferOutSize];

        //(3)Drain the Cipher ...
        boolean more = true;
        int inputLength = 0;
        ByteArrayInputStream ios = new ByteArrayInputStream(data);
        InputStream is = new BufferedInputStream(ios);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        while (more) {
            //(4)Process each full input buffer
            inputLength = is.read(bufferIn);
            // A chunk goes to update only when the read filled the buffer. For 20000 bytes of DES
            // input, two reads of 8192 pass through update, and the third read of 3616 gives
            // 3616/1024 = 3, not 8, which ends the loop.
            if (inputLength/1024 == blockSize){
                int outputLength = desEncryption.
                        update(bufferIn , 0,  bufferInSize , bufferOut);
                os.write(bufferOut, 0, outputLength);
            }
            else more=false;
        }

        //(5)Write out final bloc
        byte[] bufFinal = null;
        // When the data length is a multiple of 8192, including empty data, the last read returns
        // -1 and lands in the else branch, so only the cipher's pending state is finished.
        if (inputLength > 0)
            // if some input bytes are left, process them
            bufFinal = desEncryption.doFinal(bufferIn, 0, inputLength);
        else
            // otherwise, just "finish" the operation
            bufFinal = desEncryption.doFinal();

        os.write(bufFinal);

        return os.toByteArray();
    }

    /**
     * Reverses encrypt: Base64-decodes the text, DES-decrypts it with the supplier's key and reads
     * the bytes as UTF-8. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String decrypt(String data, KeySupplier supplier) throws IOException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            ShortBufferException {
        byte[] encryptedWithDes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);

        //(I)Decrypt
        Cipher desDecryption = Cipher.getInstance("DES");
        // The key is requested only at this point, which lets the supplier build it lazily.
        desDecryption.init(Cipher.DECRYPT_MODE, supplier.getKey());

        byte[] decryptedWithDes = runCipher(desDecryption, encryptedWithDes);

        return new String(decryptedWithDes, "UTF8");
    }

    /**
     * Encodes the text as UTF-8, DES-encrypts it and returns Base64 with DEFAULT flags, which
     * inserts line breaks into long output; decrypt accepts that same form.
     */
    public static String encrypt(String data, KeySupplier supplier) throws IOException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            ShortBufferException {

        Cipher desEncryption = Cipher.getInstance("DES");

        desEncryption.init(Cipher.ENCRYPT_MODE, supplier.getKey());

        byte[] encryptedWithDes = runCipher(desEncryption, data.getBytes("UTF8"));

        return android.util.Base64.encodeToString(encryptedWithDes, android.util.Base64.DEFAULT);
    }

    /**
     * Keeps only the characters at even indexes, e.g. "a1b2c3d4e5f6g7h8" becomes "abcdefgh", so a
     * 16-character key yields the 8 characters createDesKey needs. Returns null while no key is
     * set.
     */
    private String extractKeySource(){
        if(encodedKey == null)
            return null;

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < encodedKey.length(); ++i){
            if(i%2 == 0)
                sb.append(encodedKey.charAt(i));

        }

        return sb.toString();
    }

    /**
     * Removes and returns the handler stored for id, or null if none is pending, so each reply
     * reaches its handler at most once.
     */
    private ResponseHandler takeCallback(int id){
        synchronized (pendingCallbacks){
            ResponseHandler cb = (ResponseHandler) pendingCallbacks.get(id);
            pendingCallbacks.remove(id);
            return cb;
        }
    }

    /**
     * Creates the key on the first call and caches it; the result stays null while encodedKey is
     * null.
     */
    private SecretKey resolveCipherKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        if(cipherKey == null){
            String keySource = extractKeySource();
            if(keySource != null)
                cipherKey = createDesKey(keySource);
        }

        return cipherKey;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
// Interface Implementation
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isFeatureEnabled() {
        // This variant always reports the feature as enabled.
        return true;
    }

    @Override
    public void stopWorkspaceSync() {
        WorkspaceManager.getInstance().stopSync();
    }

    @Override
    public void requestConsent(final Activity sourceActivity) {
        // Asks the consent service for the status tied to this variant's publisher id.
        ConsentInformation consentInformation = ConsentInformation.getInstance(sourceActivity);
        String[] publisherIds = {getPublisherId()};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                AppHelper.consentStatus = consentStatus;
                // The form is shown only when the location is in the EEA or unknown and the status
                // is UNKNOWN; in every other case the new status is just stored.
                if (ConsentInformation.getInstance(sourceActivity)
                        .isRequestLocationInEeaOrUnknown() && consentStatus==ConsentStatus.UNKNOWN) {
                    showConsentForm(sourceActivity);
                }
            }
            // Failures are ignored, which leaves AppHelper.consentStatus as it was.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    @Override
    public void onMenuItemSelected(Context ctx, MenuItem item){
        // Only the account-info item is handled; any other id is left for other code.
        if(item.getItemId() == ViewIds.accountInfo)
            ctx.startActivity(new Intent(ctx, AccountInfo.class));
    }

    @Override
    public void onPrepareMenu(Menu menu) {
    }

    @Override
    public void checkConsent(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    /**
     * Expects a handler that saveWorkspace stored under msgId; the entry is removed before the
     * call is forwarded.
     */
    @Override
    public void onSaved(int msgId) {
        ((WorkspaceSaveHandler) takeCallback(msgId)).onSaved(msgId);
    }

    @Override
    public void onError(int msgId, int processed, String msg) {
        // Serves both save and load requests, since their handlers share one map.
        takeCallback(msgId).onError(msgId, processed, msg);
    }

    /**
     * Clearing cipherKey makes resolveCipherKey rebuild the DES key from the new value on its next
     * use.
     */
    @Override
    public void setWorkspaceKey(String s) {
        encodedKey = s;
        cipherKey  = null;
    }

    /**
     * Returns the queue's message id, or -1 when no key is set or when encryption or queueing
     * throws; callback later receives onSaved or onError through this object.
     */
    @Override
    public int saveWorkspace(String s, long timeout, final WorkspaceSaveHandler callback) {
        if(encodedKey == null)
            return -1;

        int msgId = -1;

        try {
            // Encryption happens before queueing, so the key is resolved now, on the calling
            // thread.
            String encryptedPassword = encrypt(s, new KeySupplier() {
                @Override
                public SecretKey getKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
                    return resolveCipherKey();
                }
            });

            // Passing this as the handler routes the reply to onSaved or onError here, which then
            // forward it to callback.
            msgId  = ServiceRequestQueue.getInstance().saveWorkspaceRequest(new WorkspaceSnapshot(encodedKey, timeout, encryptedPassword), this);

            synchronized (pendingCallbacks){
                pendingCallbacks.put(msgId, callback);
            }
        } catch (Throwable ex) {
            // Exceptions are only printed; msgId stays -1 if the throw comes before the queue
            // call.
            ex.printStackTrace();
        }

        return msgId;
    }

    /**
     * Returns -1 without a key; otherwise it queues a load for encodedKey and stores callback
     * under the returned id. Unlike saveWorkspace, exceptions from the queue reach the caller.
     */
    @Override
    public int loadWorkspace(WorkspaceLoadHandler callback) {
        if(encodedKey == null)
            return -1;

        int msgId  = ServiceRequestQueue.getInstance().loadWorkspaceRequest(encodedKey, this);

        synchronized (pendingCallbacks){
            pendingCallbacks.put(msgId, callback);
        }

        return msgId;
    }

    @Override
    public void onWorkspaceLoaded(int msgId, String data) {
        // The entry is taken out before decrypting, so a failed decrypt still consumes it.
        WorkspaceLoadHandler callback = (WorkspaceLoadHandler) takeCallback(msgId);

        if(callback != null){
            try {
                String decodedData = decrypt(data, new KeySupplier() {
                    @Override
                    public SecretKey getKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
                        return resolveCipherKey();
                    }
                });

                callback.onWorkspaceLoaded(msgId, decodedData);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any failure, such as bad Base64 or padding, is reported with processed -1;
                // String.valueOf turns a null message into the text "null".
                callback.onError(msgId, -1, String.valueOf(ex.getMessage()));
            }
        }
        else{
            // With no pending handler for this id, the data is dropped after logging.
            Log.e(getClass().getName(), "Invalid receiver for workspace data result");
        }
    }

    @Override
    public void startAddOrder(Activity activity,
                  String dataProvider,
                  String account,
                  String symbol,
                  int reqId) {
        // The outcome returns to the activity's onActivityResult under reqId.
        Intent intent = new Intent(activity, AddOrder.class);
        intent.putExtra("dataProvider", dataProvider);
        intent.putExtra("userAccount",  account);
        intent.putExtra("symbol",       symbol);
        activity.startActivityForResult(intent, reqId);
    }

    @Override
    public String[] getFeatureKeys() {
        return featureNames;
    }

    @Override
    public boolean isPeriodAllowed(long maxFrequencyMS) {
        // Periods under 10 seconds are refused: 9999 gives false, 10000 gives true.
        return maxFrequencyMS >= 10000L;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void showRatePrompt(Activity activity) {
        AppHelper.showAppRatePromptIfDue(activity);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onReset() {
    }

    @Override
    public String getStoreUrl() {
        return "market://details?id=com.example.app";
    }

    @Override
    public void showChangesIfUpdated(Activity activity) {
        AppHelper.showChangesIfUpdated(activity, "3.7.9");
    }

    /**
     * Used by requestConsent; subclasses may override it to supply their own id.
     */
    protected String getPublisherId(){
        return "pub-0000000000000000";
    }

    /**
     * Lets encrypt and decrypt fetch the key only after creating the cipher; the anonymous
     * suppliers here call resolveCipherKey.
     */
    public interface KeySupplier {
        SecretKey getKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException;
    }
}
