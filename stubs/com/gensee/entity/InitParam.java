// Stand-in for the Gensee streaming SDK class com.gensee.entity.InitParam.
package com.gensee.entity;

import com.gensee.common.ServiceType;

/**
 * What identifies a live room or a recording and the person joining it. userId is a
 * java.lang.Long so that Kotlin callers can assign both a Long and a Long?.
 */
public class InitParam {

    private String domain;
    private String number;
    private String vodPwd;
    private String nickName;
    private String joinPwd;
    private ServiceType serviceType;
    private String liveId;
    private boolean download;
    private Long userId;

    public InitParam() {
    }

    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getVodPwd() { return vodPwd; }
    public void setVodPwd(String vodPwd) { this.vodPwd = vodPwd; }

    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    public String getJoinPwd() { return joinPwd; }
    public void setJoinPwd(String joinPwd) { this.joinPwd = joinPwd; }

    public ServiceType getServiceType() { return serviceType; }
    public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }

    public String getLiveId() { return liveId; }
    public void setLiveId(String liveId) { this.liveId = liveId; }

    public boolean getDownload() { return download; }
    public void setDownload(boolean download) { this.download = download; }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
}
