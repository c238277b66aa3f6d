/*
 * Writes a JSON string to a file in a directory, and reads JSON text back from a file path or from
 * the app assets. Each method catches every exception and signals failure by returning an empty or
 * partial string instead of throwing. GameVersions uses the save method and treats an empty
 * returned path as failure.
 */
package com.renrivik.hsa;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class JsonFile {

    //存到path 文件
    public static String SaveJsonStringToFile(String encodedJson, String path,String file ) {
        File fpath = new File(path);
        try {
            // Missing directories are created first, so a first save into a new folder works. If
            // creation fails, opening the stream throws and "" is returned.
            if (!fpath.exists())
                fpath.mkdirs();
            File outputFile = new File(fpath, file);
            // Opening the stream truncates any existing file of that name, so each save replaces
            // the previous content.
            FileOutputStream  outputStream=new FileOutputStream(outputFile);
            outputStream.write(encodedJson.getBytes());

            outputStream.close();
            // Example: path "/data/v" and file "ver.json" return "/data/v/ver.json".
            return outputFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String ReadJsonFileToString(String filePath ) {

        StringBuilder result = new StringBuilder();
        try {

            File inputFile =new File(filePath) ;
            InputStreamReader inputStream = new InputStreamReader(new FileInputStream(inputFile), "UTF-8");
            int ch;
            // Read as UTF-8; on failure the text read so far is returned, empty if opening failed.
            while ((ch = inputStream.read()) != -1) {
                result.append((char) ch);
            }
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public static String ReadAssetJsonFileToString(AssetManager am ,String filePath ) {

        StringBuilder result = new StringBuilder();
        try {

            // Opens the file through the given AssetManager, so filePath is relative to the assets
            // root.
            InputStreamReader inputStream = new InputStreamReader(am.open(filePath), "UTF-8");
            int ch;
            // Same UTF-8 reading and failure result as the file reader.
            while ((ch = inputStream.read()) != -1) {
                result.append((char) ch);
            }
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

}
