/*
 * Keeps a process-wide map from product id to billing SkuDetails, plus a step code that tracks how
 * far setup has come. Init parses a JSON object of products and stores a placeholder entry, whose
 * sku is "none", under each GProdId. SetSku then stores real details keyed by their sku.
 * getSkuDetails returns null for placeholders, and getSkuList returns every key, placeholder or
 * real.
 */
package com.renrivik.hsa;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameProductHelper {
    /**
     * A concurrent map, so reads and writes from different threads need no outer lock; nothing
     * here removes entries.
     */
    private static ConcurrentHashMap<String,SkuDetails> m_ProductList=new ConcurrentHashMap< String,SkuDetails>();
    private static short m_Step=1;//1初始化  100商品表初始化完毕  200查询商品完毕


        //初始化新商品表
    public static void  Init(String ps){
            try{
                JSONObject jps=new JSONObject(ps);
                Iterator<String> jkeys= jps.keys();
                while (jkeys.hasNext()) {
                    String k = jkeys.next();
                    JSONObject jp = jps.getJSONObject(k);
                    // 缺少 ProdId 时抛出异常
                    jp.getString("ProdId");
                    String gk = jp.getString("GProdId");

                    SeqLogger.Debug("SetProducts  GProdId:" + gk);
                    //设置前端商品数据
                    SkuDetails mskud=new SkuDetails("{\"productId\":\"none\",\"type\":\"inapp\",\"title\":\"none\",\"name\":\"none\",\"description\":\"none\",\"price\":\"$0.10\",\"price_amount_micros\":1,\"price_currency_code\":\"SGD\",\"skuDetailsToken\":\"none\"}");
                    m_ProductList.put(gk, mskud);

                }
                // The step only reaches 100 when every product parses. A JSON error midway leaves
                // the earlier placeholders in the map and the step unchanged.
                m_Step=100;
            }catch( JSONException e){
                SeqLogger.Error("SetProducts 解析产品信息错误",e);
            }


        }


    public static void SetSku(List<SkuDetails> list  ){
            if(list!=null){

                for(SkuDetails mskud:list){
                    // Keyed by the returned sku, so a result replaces a placeholder only when its
                    // sku equals a GProdId used in Init; any other sku is added as a new key.
                    m_ProductList.put(mskud.getSku(), mskud);


                }
                SeqLogger.Debug("支付步骤 3.1-查询商品成功，list.size:"+list.size());

            }else {
                SeqLogger.Debug("支付步骤 3.1-查询商品成功，list is null" );


            }
            // Set to 200 even for a null list, so the step shows that the query finished, not that
            // products were found.
            m_Step=200;

    }

    public static short getStep(){

        return m_Step;

    }
    //获取商品对象
    public static SkuDetails getSkuDetails(String id) {

     if(m_ProductList.containsKey(id))  {
         SkuDetails  ms= m_ProductList.get(id) ;
         // Example: after Init with GProdId "gem1" and before SetSku, the entry's sku is "none",
         // so this returns null.
         if(ms.getSku().equals("none")){
             return null;
         }else{
             return ms;
         }


    }else{
        return null;
    }


    }





    public static List<String> getSkuList() {
        //遍历map中的键
        List<String>  sl  = new ArrayList<>();
        // A snapshot of the keys at call time; later puts do not change the returned list.
        for (String key : m_ProductList.keySet()) {
            sl.add(key);
        }
        return  sl;
    }

}
