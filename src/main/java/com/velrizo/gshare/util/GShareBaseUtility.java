/*
 * Static helpers for an Android app. They cover package-manager queries (activity presence,
 * signing-certificate MD5, a manifest meta-data channel value, the version name, another package's
 * resource ids), a reflection check for a class, UTF-8 text-file reads and writes from disk or
 * assets, a plain HTTP text download, and an opt-in file logger. The logger runs only if a marker
 * file existed at its first check. When enabled, each call goes to GShareLogUtils.doLogger and
 * also appends a timestamped line, tagged with the caller's file and line, to a log file through
 * writeTxtFile. The logger flag and the signature digest are cached in static fields, so later
 * calls reuse the first successful result.
 */
package com.velrizo.gshare.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class GShareBaseUtility
{
    /**
     * detect if a class exists.
     * 
     * @param strClassName 类名
     * @return true 该类是存在的.
     *         <p>
     *         false 该类不存在.
     */
    public static boolean isClassExist(String strClassName)
    {
        // Class.forName(String) either returns a Class or throws, and it also runs the class's
        // static initializer. Errors such as ExceptionInInitializerError are not caught here and
        // reach the caller.
        boolean bIsExist = false;
        Class<?> classObj = null;
        try
        {
            classObj = Class.forName(strClassName);
            if (null != classObj)
            {
                bIsExist = true;
            }
        }
        catch (ClassNotFoundException e)
        {
        }
        return bIsExist;
    }
    
    /**
     * 判断Acitvity是否存在
     *
     * @param context        上下文.
     * @param strActivityName Activity类名
     * @return true，存在, false, 不存在
     */
    public static boolean isActivityExist(Context context, String strActivityName)
    {
        boolean bIsExist = false;
        try
        {

            // GET_ACTIVITIES fills packageInfo.activities with this app's own declared activities.
            // Their names are full class names, so strActivityName must be the full name, not the
            // short manifest form starting with a dot.
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            // The loop does not stop at a match. The result is only whether any entry equals the
            // name exactly (case-sensitive).
            for (int i = 0; i < activities.length; i++)
            {
                String name = packageInfo.activities[i].name;
                if (name.equals(strActivityName))
                {
                    bIsExist = true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return bIsExist;
    }

    /**
     * 功 能：获取ApK签名信息的MD5值
     *
     * @param context 上下文.
     * @return 签名信息的MD5值
     */
    public static String getSignatureMD5(Context context)
    {
        // Once a non-empty digest is cached, it is returned for every call, even one with a null
        // context. A failed computation leaves the field empty, so the next call tries again.
        if (!TextUtils.isEmpty(m_strAppSignatureMD5))
        {
            return m_strAppSignatureMD5;
        }
        if (null == context)
        {
            return null;
        }
        PackageManager packageMgr = context.getPackageManager();
        String strPackageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = packageMgr.getPackageInfo(strPackageName, PackageManager.GET_SIGNATURES);
            if (null == packageInfo)
            {
                return null;
            }
            Signature[] signatures = packageInfo.signatures;
            if (null == signatures)
            {
                return null;
            }

            MessageDigest md5Encrypter = null;
            try
            {
                md5Encrypter = MessageDigest.getInstance("MD5");
                // Only the first certificate in the signatures array is hashed.
                byte[] bytesRet = md5Encrypter.digest(signatures[0].toByteArray());
                StringBuilder builderRet = new StringBuilder(40);
                for (byte byteItem : bytesRet)
                {
                    // A high nibble of zero means the byte is below 16, so a "0" is prepended. For
                    // example, 0x0A becomes "0a" rather than "a", while 0xAB stays "ab". This
                    // keeps the 16 digest bytes at exactly 32 hex characters.
                    if ((byteItem & 0xff) >> 4 == 0)
                    {
                        builderRet.append("0").append(Integer.toHexString(byteItem & 0xff));
                    }
                    else
                    {
                        builderRet.append(Integer.toHexString(byteItem & 0xff));
                    }
                }
                m_strAppSignatureMD5 = builderRet.toString().toLowerCase();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Returns the cached field, which starts as "". So a missing package or algorithm yields
        // "" rather than null, while a null context, package info or signature array yields null.
        return m_strAppSignatureMD5;
    }

    /**
     * @param strBuffer 日志信息
     */
    @SuppressLint("SimpleDateFormat")
    public static void doLogger(String strBuffer)
    {
        // The gate comes first, so when logging is off neither logcat nor the file sees anything.
        if(!isLoggerOpen())
        {
            return;
        }

        GShareLogUtils.doLogger(strBuffer);
        // Index 3 is taken as doLogger's caller: the frames before it belong to the stack-capture
        // calls and to doLogger itself. If the trace is shorter, the location suffix stays empty.
        StackTraceElement[] arraStackTraceElems = Thread.currentThread().getStackTrace();
        String strFileInfo = "";
        if (null != arraStackTraceElems && 3 < arraStackTraceElems.length)
        {
            StackTraceElement callElement = arraStackTraceElems[3];
            if (null != callElement)
            {
                strFileInfo = "[" + callElement.getFileName() + ":" + String.valueOf(callElement.getLineNumber()) + "]";
            }
        }
        File sdDir = null;
        // The file line is written only while external storage is mounted. Otherwise it is
        // silently skipped, though the logcat line has already been emitted.
        boolean bIsSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (bIsSDCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();
            // "S" is unpadded milliseconds, so 5 ms prints as ":5", not ":005". java.sql.Date
            // keeps the full millisecond value, so the time of day still appears in the output.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
            long lTime = System.currentTimeMillis();
            Date date = new Date(lTime);
            String strDate = formatter.format(date);
            // The line is built as "[timestamp] message", then three spaces, then
            // "[File.java:42]", then a newline.
            String strLogger = "[" + strDate + "] " + strBuffer + "   " + strFileInfo + "\n";
            // Appends through the two-argument writeTxtFile, which creates the parent directories
            // and the file if they are missing.
            writeTxtFile(sdDir.toString() + "/GShareEngineLog.log", strLogger);
        }
    }

    /**
     * 对字符串进行MD5摘要
     *
     * @param strSrc 源字符串
     * @return 大写十六进制的MD5字符串
     * @throws NoSuchAlgorithmException     异常
     * @throws UnsupportedEncodingException 异常
     */
    public static String EncoderByMd5(String strSrc) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // Unlike getSignatureMD5, this result is not cached, and it is returned in upper case.
        MessageDigest md5Encrypter = MessageDigest.getInstance("MD5");
        if (null != md5Encrypter)
        {
            String strMD5Encrypt;
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            byte[] bytesRet = md5Encrypter.digest(strSrc.getBytes());
            StringBuilder builderRet = new StringBuilder(40);
            for (byte byteItem : bytesRet)
            {
                if ((byteItem & 0xff) >> 4 == 0)
                {
                    builderRet.append("0").append(Integer.toHexString(byteItem & 0xff));
                }
                else
                {
                    builderRet.append(Integer.toHexString(byteItem & 0xff));
                }
            }
            // Produces 32 uppercase hex digits, using the same zero-padding rule as
            // getSignatureMD5.
            strMD5Encrypt = builderRet.toString().toUpperCase();
            return strMD5Encrypt;
        }
        return "";
    }

    /**
     * 功 能：检测是否需要开FLAG
     * 
     * @return true, 开FLAG, false，不开FLAG
     */
    private static boolean isLoggerOpen()
    {
        // The result is memoized after the first call. Creating or deleting the marker file later
        // has no effect until the process restarts.
        if(m_bIsCheckedLoggerFlag)
        {
            return m_bIsLoggerOpen;
        }

        // Logging is enabled by the marker file's existence alone; its contents are never read.
        File file = new File("/sdcard/GShareEngineOpenLogger.txt");
        m_bIsLoggerOpen = file.exists();
        m_bIsCheckedLoggerFlag = true;
        return m_bIsLoggerOpen;
    }
    
    /**
     * 功 能：写文件
     * 
     * @param strFilePath 文件路径.
     * @param strBuffer   内容.
     */
    public static void writeTxtFile(String strFilePath, String strBuffer)
    {
        // Delegates with bIsAppend set to true, so existing content is kept.
        writeTxtFile(strFilePath, strBuffer, true);
    }

    /**
     * 功 能：写文件.
     *
     * @param strFilePath 文件路径.
     * @param strBuffer   内容.
     */
    public static void writeTxtFile(String strFilePath, String strBuffer, boolean bIsAppend)
    {
        try
        {
            FileOutputStream fileOutputStream = null;
            DataOutputStream dataOutputStream = null;
            OutputStreamWriter writer = null;
            File file = new File(strFilePath);

            boolean bIsSucceed = true;
            try
            {
                // A path without a parent gives null here, and new File(null) throws. The empty
                // catch swallows that and leaves bIsSucceed true, so the write is still attempted.
                String strFileDir = file.getParent();
                File fileDir = new File(strFileDir);
                if (!fileDir.exists())
                {
                    // If the directories cannot be created, file creation and writing are both
                    // skipped.
                    bIsSucceed = fileDir.mkdirs();
                }

                if (bIsSucceed && !file.exists())
                {
                    bIsSucceed = file.createNewFile();
                }
            }
            catch (Exception exp1)
            {
            }

            // When directory or file creation failed, nothing is written and no error reaches the
            // caller.
            if (bIsSucceed)
            {
                // If bIsAppend is false, opening the stream truncates the existing file.
                fileOutputStream = new FileOutputStream(file, bIsAppend);
                try
                {
                    dataOutputStream = new DataOutputStream(fileOutputStream);
                    // The text is always encoded as UTF-8, whatever the platform default is.
                    writer = new OutputStreamWriter(dataOutputStream, StandardCharsets.UTF_8);
                    writer.write(strBuffer);
                    writer.flush();
                    dataOutputStream.close();
                }
                finally
                {
                    // The finally block closes the file stream even if the write throws. The outer
                    // catch then hides that exception, so callers cannot detect a failed write.
                    fileOutputStream.close();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * 读取本地文件内容.
     * @param context 上下文.
     * @param strRelatedPathInAssets 文件的相对路径(相对于当前Apk).
     * @return 文件内容.
     */
    public static String readTxtFileInAssets(Context context, String strRelatedPathInAssets)
    {
        // A null context or a null or empty path returns null without touching the assets.
        if(null == context || null == strRelatedPathInAssets || TextUtils.isEmpty(strRelatedPathInAssets))
        {
            return null;
        }
        int nRead = 0;
        DataInputStream dataInputStream = null;
        Reader isr = null;
        String strFileContents = null;
        try
        {
            AssetManager assetMgr = context.getAssets();
            // The path is relative to the assets root, for example "config/a.txt".
            InputStream inputStream = assetMgr.open(strRelatedPathInAssets);
            dataInputStream = new DataInputStream(inputStream);
            char[] chsRead = new char[64];
            isr = new InputStreamReader(dataInputStream, "UTF-8");
            StringBuffer buffer = new StringBuffer();
            // Reads UTF-8 text in 64-char chunks until read() returns -1, appending only the nRead
            // chars actually filled. An empty asset therefore yields "".
            while ((nRead = isr.read(chsRead)) != -1)
            {
                buffer.append(chsRead, 0, nRead);
            }
            strFileContents = buffer.toString();
            dataInputStream.close();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset or a read error, returns null rather than
            // partial text.
            return null;
        }
        return strFileContents;
    }

    /**
     * 读取本地文件内容.
     * 
     * @param strFilePath 文件路径.
     * @return 文件内容.
     */
    public static String readTxtFile(String strFilePath)
    {
        String strFileContents = null;
        try
        {
            int nRead = 0;
            File file = new File(strFilePath);
            DataInputStream dataInputStream = null;
            FileInputStream fileInputStream = null;
            try
            {
                // A missing file returns null without opening anything.
                if (!file.exists())
                {
                    return strFileContents;
                }
            }
            catch (Exception exp3)
            {
            }
            fileInputStream = new FileInputStream(file);
            dataInputStream = new DataInputStream(fileInputStream);
            char[] chsRead = new char[64];
            Reader isr = new InputStreamReader(dataInputStream, "UTF-8");
            StringBuffer buffer = new StringBuffer();
            while ((nRead = isr.read(chsRead)) != -1)
            {
                buffer.append(chsRead, 0, nRead);
            }
            // The contents are assigned only after the whole file has been read. An exception
            // during the read therefore leaves the result null.
            strFileContents = buffer.toString();
            fileInputStream.close();
            dataInputStream.close();
        }
        catch (Exception e)
        {

        }
        return strFileContents;
    }

    /**
     * 功 能：获取渠道号.
     * 
     * @param context 上下文
     * @return 渠道号字符串
     */
    public static String getChannelID(Context context)
    {
        // A null context returns "", but a missing meta-data bundle or key returns null. Callers
        // must handle both.
        if (null == context)
        {
            return "";
        }
        String strAppChannelID = null;
        try
        {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData)
            {
                if (appInfo.metaData.containsKey(APP_CHANNEL_ID_KEY))
                {
                    // toString() converts whatever type the manifest value was parsed as. For
                    // example, a numeric value 1001 is stored as an Integer and comes back as
                    // "1001".
                    strAppChannelID = appInfo.metaData.get(APP_CHANNEL_ID_KEY).toString();
                }

            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return strAppChannelID;
    }

    /**
     * 从网络下载文件.
     * 
     * @param strUrl 文件的网络地址
     * @return 文件内容
     */
    public static String downloadTxtFile(String strUrl)
    {
        String strTxtContents = "";
        try
        {
            // 构建一个URL对象
            URL url = new URL(strUrl);
            // Only the connect timeout is set on this connection. The read uses whatever read
            // timeout the connection has by default.
            try
            {
                // 使用HttpURLConnection打开连接
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 设置超时间为3秒
                conn.setConnectTimeout(3000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

                // 获取输入流
                try
                {
                    // For HTTP error statuses, getInputStream throws IOException. That exception
                    // is caught below and the result stays "".
                    InputStream inputStream = conn.getInputStream();
                    // 注意本次中获取的是一个byte[]数据
                    byte[] bufferOfInternet = readInputStream(inputStream);
                    // The bytes are decoded with the platform default charset, not with any
                    // charset the response declares.
                    strTxtContents = new String(bufferOfInternet);
                }
                catch (IOException e)
                {
                    // 读取网络数据出现异常
                    e.printStackTrace();
                }
            }
            catch (IOException e)
            {
                // 使用URL对象打开连接出现异常
                e.printStackTrace();
            }
        }
        catch (MalformedURLException e)
        {
            // URL地址出现异常
            e.printStackTrace();
        }
        // Returns "" on any failure. Partial text is never returned, because the result is
        // assigned only after the whole body has been read.
        return strTxtContents;
    }

    /**
     * 功 能：获取本地的<versionName>标签的值.
     *
     * @param ctx 上下文
     * @return 本地的<versionName>标签的值
     */
    public static String getLocalVersionName(Context ctx)
    {
        String localVersion = "";
        try
        {
            PackageInfo packageInfo = ctx.getApplicationContext()
                .getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            // versionName can be null if the manifest does not set it. A missing package leaves
            // the result as "".
            localVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 获取其它应用程序Resource的ID.
     *
     * @param context     上下文.
     * @param name        资源名称.
     * @param type        资源类型.
     * @param packageName 相关应用程序的包名.
     * @return 资源ID, 找不到应用程序时为0
     */
    public static int getResourceId(Context context, String name, String type, String packageName)
    {
        Resources themeResources = null;
        PackageManager pm = context.getPackageManager();
        try
        {
            // Loads the other package's Resources. getIdentifier itself returns 0 for an unknown
            // name or type, so 0 means either a missing package or a missing resource.
            themeResources = pm.getResourcesForApplication(packageName);
            return themeResources.getIdentifier(name, type, packageName);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 从输入流中获取字节数组
     * 
     * @param inputStream 输入流.
     * @return byte[] 字节数组
     * @throws IOException 异常
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException
    {
        // Reads in 1 KB chunks until EOF and buffers the entire body in memory. Closing a
        // ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        byte[] buffer = new byte[1024];
        int nLen = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((nLen = inputStream.read(buffer)) != -1)
        {
            bos.write(buffer, 0, nLen);
        }
        // 把输出流转换成字节数组
        bos.close();
        return bos.toByteArray();
    }

    /** 功能：是否开FLAG */
    private static boolean m_bIsLoggerOpen = false;
    /** 功能：是否检测过FLAG */
    private static boolean m_bIsCheckedLoggerFlag = false;
    
    /** 当前应用程序签名的MD5值 */
    private static String m_strAppSignatureMD5 = "";
    
    /** AndroidManifest渠道号KEY */
    private static final String APP_CHANNEL_ID_KEY = "APPLICATION_CHANNEL";

}
