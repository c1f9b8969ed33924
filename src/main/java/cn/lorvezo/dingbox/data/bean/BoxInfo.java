/*
 * Holds one box's bind status, configuration info, token, name and MAC address. The address is
 * kept colon-separated: setFormattedAddress inserts colons into a compact hex string and
 * getCompactAddress strips them again, while setBoxAddress stores whatever it is given.
 */
package cn.lorvezo.dingbox.data.bean;

import android.text.TextUtils;

import cn.lorvezo.boxble.modle.BoxConfigInfo;

import java.io.Serializable;

public class BoxInfo implements Serializable {

    //是否已经绑定
    private int status;
    //盒子相关的扩展信息
    private BoxConfigInfo extraInfo;
    //盒子token
    private String boxToken;
    //mac地址
    private String boxAddress;
    //盒子名称
    private String boxName;

    public String getBoxName() {
        return boxName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setExtraInfo(BoxConfigInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getBoxAddress() {
        return boxAddress;
    }

    public void setFormattedAddress(String compactAddress) {
        // Input that is empty or shorter than 12 characters leaves the address unchanged, and
        // characters past the twelfth are dropped. Example: "A1B2C3D4E5F6" becomes
        // "A1:B2:C3:D4:E5:F6".
        if (!TextUtils.isEmpty(compactAddress) && compactAddress.length() >= 12) {
            this.boxAddress = compactAddress.substring(0, 2)
                    + ":" + compactAddress.substring(2, 4)
                    + ":" + compactAddress.substring(4, 6)
                    + ":" + compactAddress.substring(6, 8)
                    + ":" + compactAddress.substring(8, 10)
                    + ":" + compactAddress.substring(10, 12);
        }

    }

    public String getCompactAddress() {
        // Requires boxAddress to be set, because replace on a null address throws.
        return boxAddress.replace(":", "");
    }

    /**
     * Stores the value with no format check, so getCompactAddress strips only the colons that are
     * actually present.
     */
    public void setBoxAddress(String boxAddress) {
        this.boxAddress = boxAddress;
    }

    public String getBoxToken() {
        return boxToken;
    }

    public void setBoxToken(String boxToken) {
        this.boxToken = boxToken;
    }

    public BoxConfigInfo getExtraInfo() {
        return extraInfo;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "BoxInfo{" +
                "status=" + status +
                ", extraInfo=" + extraInfo +
                ", boxToken='" + boxToken + '\'' +
                ", boxAddress='" + boxAddress + '\'' +
                ", boxName='" + boxName + '\'' +
                '}';
    }
}
