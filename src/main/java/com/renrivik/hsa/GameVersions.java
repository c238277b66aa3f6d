/*
 * Holds a version check API address, one app VersionInfo and a map of module VersionInfo keyed by
 * project name. It is built either from an app version alone or from a JSON object whose "result"
 * array mixes the app entry with module entries. setModules merges newer module info into it in
 * place. SaveToFile writes it back through JsonFile in the same JSON shape the JSON constructor
 * reads.
 */
package com.renrivik.hsa;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GameVersions {
    private String versionCheckApi;

    public String getVersionCheckApi() {
        return versionCheckApi;
    }

    public void setVersionCheckApi(String versionCheckApi) {
        this.versionCheckApi = versionCheckApi;
    }

    private VersionInfo _appVersion;
    private Map<String,VersionInfo> _Modules  ;


    /**
     * Starts with an empty module map; modules are added later through setModules.
     */
    public GameVersions(VersionInfo appVersion,String apicheck){

        _appVersion  =appVersion;
        versionCheckApi=apicheck;
        _Modules  = new HashMap<String,VersionInfo>();
    }


    public GameVersions(JSONObject jversinfo){
        try {

            // A missing or mistyped key throws JSONException. The catch then sets _Modules to
            // null, while versionCheckApi and the app entry may already be set, so getModules can
            // return null.
            versionCheckApi=jversinfo.getString("version_check_api");
            JSONArray jarr= jversinfo.getJSONArray("result");
            _Modules  = new HashMap<String,VersionInfo>();
            for(int i=0;i<jarr.length();i++){
                VersionInfo vinfo=new VersionInfo((JSONObject)jarr.get(i));
                // An entry of type "app" becomes the app version, and if several appear the last
                // one wins. All other entries are keyed by project name, so a repeated name keeps
                // the later entry.
                if(vinfo.getType().equals("app"))
                {
                    _appVersion=vinfo;//App不需要存入列表
                }
                else{
                    _Modules.put(vinfo.getProjectName(),vinfo);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            _Modules  =null;
        }

    }

    public VersionInfo getAppVersionInfo(){
        return _appVersion;
    }

    public Map<String,VersionInfo> getModules(){
        return _Modules;
    }

    /**
     * Merges by project name. An unknown module is stored as given. A known one keeps its existing
     * object and takes only the new url and version name, so references to that object held
     * elsewhere see the change.
     */
    public  void setModules(VersionInfo modv){
        VersionInfo mv= _Modules.get(modv.getProjectName());
        if(mv==null){
            _Modules.put(modv.getProjectName(),modv);
        }else{
            mv.setUrl(modv.getUrl());
            mv.setVersionName(modv.getVersionName());
        }
    }

    //保存配置信息到文件
    public boolean SaveToFile(String path,String fileName){
        JSONStringer jstr=new JSONStringer();
         try {
                jstr.object();
                jstr.key("version_check_api").value(versionCheckApi);
                jstr.key("result");
                    jstr.array();
                        jstr.object();
                            // The app entry is written without the project name field that each
                            // module entry below carries.
                            jstr.key(_appVersion.getTypeKey()).value(_appVersion.getType());
                            jstr.key(_appVersion.getUrlKey()).value(_appVersion.getUrl());
                            jstr.key(_appVersion.getVersionNameKey()).value(_appVersion.getVersionName());
                        jstr.endObject();

                        for (VersionInfo vinf : _Modules.values()) {
                            jstr.object();
                            jstr.key(vinf.getTypeKey()).value(vinf.getType());
                            jstr.key(vinf.getUrlKey()).value(vinf.getUrl());
                            jstr.key(vinf.getProjectNameKey()).value(vinf.getProjectName());
                            jstr.key(vinf.getVersionNameKey()).value(vinf.getVersionName());
                            jstr.endObject();
                        }

                    jstr.endArray();
                jstr.endObject();
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // SaveJsonStringToFile returns an empty path on failure, so an empty result becomes false.
        return !JsonFile.SaveJsonStringToFile(jstr.toString(),path,fileName).isEmpty();

    }

}
