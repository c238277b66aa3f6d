package com.renrivik.hsa;

/**
 * Outcomes of the version check and resource update flow.
 */
enum EnumUpdateState
    {
        NoUpdate,//无需更新
        NeedUpdateApp,//整包更新
        GotNewVersion,//获取到新版本号
        GetVerError,//获取服务器版本号错误
        GetVerFailed,//获取服务器版本号失败
        Updated,//已经更新完毕
        HaveNewVersion, //已经获取到新版本号
        NeedUpdateModel,
        EnterGame,
        SaveLocalVersionFail,
        DownLoadResFail,
        UnzipResFail,
        DeployError, //资源部署错误
        
    }
