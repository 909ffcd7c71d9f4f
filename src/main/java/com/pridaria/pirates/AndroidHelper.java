/*
 * Static helpers that give the rest of the app device, file, network, locale, crypto and UI
 * services. Most of them get the app context from PiratesActivity or forward straight to a static
 * PiratesActivity method, so PiratesActivity must have a context before any of them is called. The
 * only mutable state here is packageName, which setPackageName replaces and launchAppPage reads.
 * The AES helpers share one scheme: ECB mode, with the key string's bytes copied into a
 * zero-filled 16-byte array. Most failures are logged or swallowed and turned into a null, false
 * or empty result rather than thrown.
 */
package com.pridaria.pirates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AndroidHelper
{
    public static int getAvailableMemoryAtStartup()
    {
        return PiratesActivity.getAvailableMemoryAtStartup();
    }

    public static String getCacheDir()
    {
        File dir = PiratesActivity.getContext().getCacheDir();
        String cacheDir = dir.getAbsolutePath();
        // The path is logged under the tag MDK on every call, not just the first.
        Log.d("MDK", "[getCacheDir] cacheDir: " + cacheDir);
        return cacheDir;
    }

    public static String getVersionName()
    {
        return BuildConfig.VERSION_NAME;
    }

    public static String getBuildName()
    {
        Context c = PiratesActivity.getContext();
        String packageName = c.getPackageName();

        PackageInfo pinfo = null;

        // If the package lookup fails, the stack trace is printed and pinfo stays null.
        try { pinfo = c.getPackageManager().getPackageInfo(packageName, 0); }
        catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        // The build name is the integer versionCode as text, for example 1000945 becomes
        // "1000945". When the lookup failed, the result is the empty string.
        if (pinfo != null) return Integer.toString(pinfo.versionCode);
        return "";
    }

    public static String getUniqueId()
    {
        Context context = PiratesActivity.getContext();
        // Reads the platform's ANDROID_ID value from secure settings for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getExternalFilesDir()
    {
        Context c = PiratesActivity.getContext();
        // A null type asks for the app's top-level external files folder rather than a typed
        // subfolder.
        File dir = c.getExternalFilesDir(null);
        return dir.getAbsolutePath();
    }

    public static String getExpansionFileName()
    {
        Context c = PiratesActivity.getContext();
        // Passing true picks the main expansion file, not the patch file, numbered by
        // ObbFileInfo.version. It is then joined to the library's save folder.
        return Helpers.getSaveFilePath(c) + "/" + Helpers.getExpansionAPKFileName(c, true, ObbFileInfo.version);
    }
    
    public static boolean writeData(String filename, byte[] data)
    {
        java.io.FileOutputStream fos = null;
        
        try
        {
            // Opening the stream truncates any existing file, so the file ends up holding exactly
            // the given array.
            fos = new java.io.FileOutputStream(filename);
            fos.write(data);
            fos.close();
            return true;
        }        
        catch (java.io.FileNotFoundException e) { e.printStackTrace(); }        
        catch (java.io.IOException e) { e.printStackTrace(); }
        finally { if (fos != null) { try { fos.close(); } catch (java.io.IOException e) { e.printStackTrace(); } } }
        
        // Reached only when opening or writing threw. The finally block has already tried to close
        // the stream.
        return false;
    }
    
    public static boolean readData(String filename, byte[] data)
    {
        java.io.FileInputStream fis = null;
        
        try
        {
            fis = new java.io.FileInputStream(filename);
            // Reads at most data.length bytes from the start of the file into the caller's array,
            // so the caller decides how much to read by how it sizes the buffer.
            fis.read(data);            
            fis.close();   
            return true;
        }   

        catch (java.io.FileNotFoundException e) { e.printStackTrace(); }        
        catch (java.io.IOException e) { e.printStackTrace(); }
        finally { if (fis != null) { try { fis.close(); } catch (java.io.IOException e) { e.printStackTrace(); } } }
        
        return false;
    }
    
    public static void cacheURL(String srcURL, String destFilename, boolean deleteFile)
    {    
        File destFile = new File(destFilename);
        // With deleteFile false, an existing file is kept and nothing is downloaded. With true,
        // the old copy is removed so the download always runs.
        if (deleteFile && destFile.exists()) destFile.delete();
        
        if (!destFile.exists())
        {
            try
            {    
                // Download into a temp file first, then move it into place
                File tempFile = File.createTempFile("temp_", "tmp", destFile.getParentFile());   
                java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile);
                java.io.BufferedOutputStream bos = new BufferedOutputStream(fos);  
                URL url = new URL(srcURL);   
                // The body is copied in 4 KB chunks until read reports end of stream.
                byte[] buffer = new byte[4096];
                
                int bytesRead;                
                InputStream stream = url.openStream();
                
                while ((bytesRead = stream.read(buffer)) > 0) bos.write(buffer, 0, bytesRead);                    
                stream.close();
                bos.close();
                fos.close();  
                
                // The temp file was created in the destination's own folder, so this rename stays
                // in one directory. Any IOException during the download skips the rename, so
                // destFile is never created from a stream that failed partway.
                tempFile.renameTo(destFile); 
            } 
            catch (IOException e) { e.printStackTrace(); }
        }
    }

    public static void clearCacheFolder()
    {
        // Failures are printed and not passed on to the caller.
        try { AndroidHelper.trimCache(PiratesActivity.getContext()); } 
        catch (Exception e) { e.printStackTrace(); }
    }
    
    public static void trimCache(Context context)
    {
        try 
        {
            File dir = context.getCacheDir();
            // recursive=false empties the cache folder but keeps the folder itself.
            if (dir != null && dir.isDirectory()) AndroidHelper.deleteDir(dir, false);
        } 
        catch(Exception e) {}
    }

    /**
     * Deletes everything under dir, depth first. It stops and returns false at the first child
     * that cannot be deleted. The dir argument itself is deleted only when recursive is true, and
     * a plain file passed with recursive true is just deleted.
     */
    public static boolean deleteDir(File dir, boolean recursive)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                // Children are always handled with recursive true, so whole subfolders go, not
                // just their contents.
                if (!deleteDir(new File(dir, children[i]), true)) return false;
            }
        }
        
        return recursive ? dir.delete() : true;
    }
    
    public static void setSearchBoxHidden(boolean hidden)
    {
        PiratesActivity.setSearchBoxHidden(hidden);
    }

    public static void setSearchBoxPosition(int x, int y, int w, int h)
    {
        PiratesActivity.setSearchBoxPosition(x, y, w, h);
    }

    public static void setSearchBoxText(byte[] msg)
    {
        Charset cSet = Charset.forName("UTF-8");
        // The bytes are decoded as UTF-8 before the text reaches the search box.
        String message = new String(msg, cSet);
        PiratesActivity.setSearchBoxText(message);
    }

    public static void setSearchBoxManualReturn()
    {
        PiratesActivity.setSearchBoxManualReturn();
    }

    public static void setSearchBoxMaxLength(int maxLength)
    {
        PiratesActivity.setSearchBoxMaxLength(maxLength);
    }
    public static void setSearchBoxKeyboardType(int style)
    {
        PiratesActivity.setSearchBoxKeyboardType(style);
    }

    public static void setDatePickerHidden(boolean hidden)
    {
        PiratesActivity.setDatePickerHidden(hidden);
    }

    public static void setDatePickerPosition(int x, int y, int w, int h)
    {
        PiratesActivity.setDatePickerPosition(x, y, w, h);
    }

    public static void setDatePickerDate(int dd, int mm, int yy)
    {
        PiratesActivity.setDatePickerDate(dd, mm, yy);
    }
    public static void dialNumber(String number)
    {
    }

    public static void showKeyboard()
    {
        PiratesActivity.showKeyboard();
    }

    public static void hideKeyboard()
    {
        PiratesActivity.hideKeyboard();
    }
    
    public static void launchBrowser(String url)
    {
        PiratesActivity.launchBrowser(url);
    }

    /**
     * Defaults to the app's own id. setPackageName swaps it, which changes the page launchAppPage
     * opens.
     */
    static String packageName = new String("com.pridaria.pirates");
    public static void setPackageName(String newPackageName)
    {
        packageName = new String(newPackageName);
    }


    public static void launchAppPage()
    {            
        PiratesActivity.launchAppPage(packageName);
    }
  
    public static void composeEmail(String url, String to, String subject)
    {
        PiratesActivity.composeEmail(url, to, subject);
    }
    
    public static void exitApplication()
    {
        // The cast needs the stored context to be the PiratesActivity instance itself.
        PiratesActivity context = (PiratesActivity)PiratesActivity.getContext();
        context.exitApplication();
    }
    
    public static byte[] aesEncryptBinaryWithKey(byte[] raw, String k)
    {        
        Cipher c = null;
        
        try
        {
            // ECB with PKCS5 padding always pads up to the next 16-byte block. A 13-byte input
            // gives 16 bytes, and a 16-byte input gives 32, because a whole padding block is
            // added.
            c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            byte[] bk = new byte[16];
            // Key bytes fill the start of a zeroed 16-byte array, so shorter keys are zero-padded
            // to AES-128 length. A key of more than 16 characters makes this copy throw, which is
            // caught below.
            System.arraycopy(k.getBytes(), 0, bk, 0, k.length());
            SecretKeySpec sk = new SecretKeySpec(bk, "AES");
            c.init(Cipher.ENCRYPT_MODE, sk);
            byte[] encrypted = c.doFinal(raw);
            
            return encrypted;
        }
        
        catch (Exception e) {}                   
        // Any failure, including a bad key, ends here with null.
        return null;
    }

    public static byte[] aesDecryptBinaryWithKey(byte[] encrypted, String k, boolean padPkcs7)
    {        
        Cipher c = null;
        
        try
        {
            // With PKCS7 padding the padding is stripped after decryption. With NoPadding the
            // input must be a whole number of 16-byte blocks, and every decrypted byte is
            // returned, for example 32 in and 32 out.
            if (padPkcs7) { c = Cipher.getInstance("AES/ECB/PKCS7PADDING"); }
            else { c = Cipher.getInstance("AES/ECB/NoPadding"); }
            byte[] bk = new byte[16];
            System.arraycopy(k.getBytes(), 0, bk, 0, k.length());
            SecretKeySpec sk = new SecretKeySpec(bk, "AES");
            c.init(Cipher.DECRYPT_MODE, sk);
            byte[] decrypted = c.doFinal(encrypted);                
            
            return decrypted;
        }
                
        catch (NoSuchPaddingException e) {}
        catch (BadPaddingException e) {}
        catch (NoSuchAlgorithmException e) {}
        catch (InvalidKeyException e) {}
        catch (IllegalBlockSizeException e) {}
        
        catch (Exception e) { Log.d("Error!", "Error!"); }
        // Padding, key, block-size and algorithm errors all come back as null. Only other
        // exceptions are also logged.
        return null;
    }

    public static byte[] aesEncryptWithKey(String in, String k)
    {        
        Cipher c = null;
        try
        {
            c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            byte[] bk = new byte[16];
            System.arraycopy(k.getBytes(), 0, bk, 0, k.length());
            SecretKeySpec sk = new SecretKeySpec(bk, "AES");
            c.init(Cipher.ENCRYPT_MODE, sk);
            // The text is turned into bytes with the platform default charset before encryption.
            byte[] encrypted = c.doFinal(in.getBytes());
            
            return encrypted;
        }
        
        catch (Exception e) {}                   
        return null;
    }

    public static String aesDecryptWithKey(byte[] in, String k, boolean padPkcs7)
    {        
        Cipher c = null;
        
        try
        {
            if (padPkcs7) { c = Cipher.getInstance("AES/ECB/PKCS7PADDING"); }
            else { c = Cipher.getInstance("AES/ECB/NoPadding"); }
            byte[] bk = new byte[16];
            System.arraycopy(k.getBytes(), 0, bk, 0, k.length());
            SecretKeySpec sk = new SecretKeySpec(bk, "AES");
            c.init(Cipher.DECRYPT_MODE, sk);
            byte[] decrypted = c.doFinal(in);                
            
            // Decrypted bytes are decoded with the platform default charset. With NoPadding any
            // trailing pad bytes remain in the string.
            return new String(decrypted);                
        }
                
        catch (NoSuchPaddingException e) {}
        catch (BadPaddingException e) {}
        catch (NoSuchAlgorithmException e) {}
        catch (InvalidKeyException e) {}
        catch (IllegalBlockSizeException e) {}
        
        catch (Exception e) { Log.d("Error!", "Error!"); }
        return null;
    }

    public static int getSecondsFromGMT()
    {
        TimeZone tz = TimeZone.getDefault();
        // The offset includes daylight saving for the current moment. An offset of 7,200,000 ms
        // (UTC+2) returns 7200.
        return tz.getOffset(System.currentTimeMillis()) / 1000;
    }

    public static boolean isOnline()
    {
        Context c = PiratesActivity.getContext();
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    public static boolean isWifi()
    {
        Context c = PiratesActivity.getContext();
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Same test as isOnline, plus the active network must be Wi-Fi, so a mobile-data
        // connection returns false.
        return ni != null && ni.isAvailable() && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    
    public static byte[] sha1SignString(String string, byte[] key) throws SignatureException
    {
        try 
        {
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // Returns the 20-byte HMAC-SHA1 of the string's default-charset bytes. Any failure is
            // rethrown as SignatureException with the cause's message.
            return mac.doFinal(string.getBytes());
        } 
        catch (Exception e) { throw new SignatureException("Failed to generate HMAC : " + e.getMessage()); }
    }
    
    public static String getPushNotificationToken()
    {
        return PiratesActivity.getPushNotificationToken();
    }

    public static void setKeepScreenOn(boolean keepOn)
    {
        PiratesActivity.setKeepScreenOn(keepOn);
    }

    public static String getLanguage()
    {
        return java.util.Locale.getDefault().getLanguage();
    }

    public static String getDecimalSeparator()
    {
        // Takes the separator from the default locale's number format, for example "." in a US
        // locale and "," in a German one.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
        return Character.toString(sym.getDecimalSeparator());
    }

    public static String getThousandsSeparator()
    {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
        // The grouping separator for the default locale, for example "," in a US locale and "." in
        // a German one.
        return Character.toString(sym.getGroupingSeparator());
    }

    public static String getCountryCode()
    {
        // A country code such as "US". It is empty when the default locale has no country.
        return java.util.Locale.getDefault().getCountry();
    }

    public static String getCountryDisplay()
    {
        return java.util.Locale.getDefault().getDisplayCountry();
    }

    public static void crashLog(String message)
    {
        PiratesActivity.crashLog(message);
    }

    public static void crashPlayerIdentifier(String playerIdentifier)
    {
        PiratesActivity.crashPlayerIdentifier(playerIdentifier);
    }

    // Handling android permissions

    public static boolean hasPermission(String permission)
    {
        // The check itself is done by PiratesActivity; this only forwards the permission name.
        return PiratesActivity.hasPermission(permission);
    }

    public static void requestPermission(String permission, int requestCode)
    {
        PiratesActivity.requestPermission(permission, requestCode);
    }
}
