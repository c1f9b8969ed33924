/*
 * Declares the Retrofit endpoints for family membership: inviting, listing and deleting members,
 * handling received invitations, per-member push settings, and the current account's family
 * notifications. Each call returns a cold Rx Observable wrapped in BaseResponse.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyAdd;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyApply;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyDel;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilySetting;
import com.evrodor.dingbox.dingbox.net.bean.ResFamily;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyNotifycation;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyRequest;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilySetting;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Processing an application returns the updated application list, the same type getMemberApplyList
 * returns. getFamilyNotifySet takes the member's user id as the query parameter memberUserId.
 */
public interface DingFamilyApi {


    /**
     *
     * 邀请成员加入家庭
     */
    @POST("family/member-apply/add")
    Observable<BaseResponse<String>> addFamilyMember(@Body ReqFamilyAdd reqFamilyAdd);

    /**
     * 家庭成员列表
     */
    @GET("family/member/list")
    Observable<BaseResponse<List<ResFamily>>> getFamilyList();

    /**
     * 删除家庭成员
     */
    @POST("family/member/delete")
    Observable<BaseResponse<String>> delFamilyMember(@Body ReqFamilyDel reqFamilyDel);

    /**
     * 接受或者拒绝成员的邀请（绑定申请）
     */
    @POST("family/member-apply/process")
    Observable<BaseResponse<List<ResFamilyRequest>>> acceptOrRefuseMemberApply(@Body ReqFamilyApply req);

    /**
     * 获取当前用户作为成员申请家庭成员的列表, 即有哪些人邀请我成为他的家庭成员
     */
    @GET("family/member-apply/list")
    Observable<BaseResponse<List<ResFamilyRequest>>> getMemberApplyList();

    /**
     * 获取家庭成员对用药新的推送设置
     */
    @GET("family/member/setting")
    Observable<BaseResponse<ResFamilySetting>> getFamilyNotifySet(@Query("memberUserId") int id);

    /**
     * 设置家庭成员对用药新的推送 (内部成员互相设置)
     */
    @POST("family/member/update-setting")
    Observable<BaseResponse<String>> setFamilyNotifySet(@Body ReqFamilySetting setting);

    /**
     * 获取 当前账号 的家庭绑定的通知消息，
     */
    @GET("family/notification")
    Observable<BaseResponse<ResFamilyNotifycation>> getFamilyNotification();

}
