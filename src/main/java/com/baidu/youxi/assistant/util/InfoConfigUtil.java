/*
 * Caches the user object and the member object in shared preferences. Each writer turns the object
 * into a string with FileUtil.getSeriString and stores it under a fixed key. The matching reader
 * loads that key and rebuilds the object with FileUtil.getObjectFromBytes. User and member data
 * use separate keys, so each can be written and read without the other. Every failure is caught
 * and printed; writers then return false and readers return null.
 */
package com.baidu.youxi.assistant.util;

import com.baidu.youxi.assistant.model.pojo.MemberInfo;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.baidu.youxi.assistant.sharepreference.SpCacheDataConfig;

public class InfoConfigUtil{
    
    /**
     * 写用户信息
     * @param object
     * @return
     */
    public static boolean WriteUserInfo(UserInfo object) {
        
        boolean bFlag = true;
        try {   
            String base64 = FileUtil.getSeriString(object);
            SpCacheDataConfig.setConfig("cache_user_info", base64);
        
        } catch (Exception e) {  
            e.printStackTrace();      
            bFlag = false;
        }
        return bFlag;
    }

    /** 
     * 读取用户信息
     * @return 
     */
    public static UserInfo ReadUserInfo() {
        
        UserInfo object ;
        try {
            String base64 = SpCacheDataConfig.getConfig("cache_user_info");
            // Any exception here becomes a null result, including a ClassCastException when the
            // stored object is not a UserInfo.
            object = (UserInfo)FileUtil.getObjectFromBytes(base64); 
        } catch (Exception e) {
            e.printStackTrace();
            object = null ;
        }
        return object;
    }	
    
    /**
     * 写会员信息
     * @param object
     * @return
     */
    public static boolean WriteMemberInfo(MemberInfo object) {
        
        boolean bFlag = true;
        try {   
            String base64 = FileUtil.getSeriString(object);
            SpCacheDataConfig.setConfig("cache_member_info", base64);
        
        } catch (Exception e) {  
            e.printStackTrace();      
            bFlag = false;
        }
        return bFlag;
    }

    /** 
     * 读取会员信息
     * @return 
     */
    public static MemberInfo ReadMemberInfo() {
        
        MemberInfo object ;
        try {  
        
            // This key must match the one in WriteMemberInfo, or a read will not see what was
            // written.
            String base64 = SpCacheDataConfig.getConfig("cache_member_info");
            object = (MemberInfo)FileUtil.getObjectFromBytes(base64);           
   
       
        } catch (Exception e) {  
            e.printStackTrace();  
            object = null ;
        }  
        return object ;
    }

}
