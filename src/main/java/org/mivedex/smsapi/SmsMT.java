/*
 * Mutable outgoing message holding destinations, billing and delivery fields, and encoded content
 * bytes with a matching dataCoding. setEnglishMessage, setGBKMessage, setUnicodeMessage and
 * setSubject each encode a string and set dataCoding together: 0 for ASCII, 0x0F for GB18030, 8
 * for UTF-16BE and 1 for UTF-8. setContent and setDataCoding set these separately, so a caller
 * using them must pair them, because toString decodes the bytes by dataCoding. result starts at -1
 * and changes only through setResult or dup. dup copies the content bytes but shares the
 * destination list, the file list and the tag.
 */
package org.mivedex.smsapi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SmsMT {
    /**
     * 目的地址列表，最多 200 个
     */
    private ArrayList destAddr;

    /**
     * 大于 0 时 getReadFlag 返回 true
     */
    private int protocolID;
    /**
     * optional
     */
    private int registeredDelivery;
    /**
     * optional
     */
    private int dataCoding;
    private int priority;
    /**
     * Both default to packet 1 of 1, which describes an unsplit message, and only their setters
     * change them.
     */
    private int packetTotal = 1;
    private int packetNumber = 1;
    private String scheduleTime;
    private String validityPeriod;
    private int esmClass;

    private String messageID;

    /**
     * 发送结果码，初始为 -1
     */
    private int result = -1;
    private String serviceCode;
    /**
     * 计费用户代码
     */
    private String payer;
    private String sourceAddr;
    private String linkID;

    private String messageSource;
    /**
     * 收费值
     */
    private int feeCode;
    /**
     * 收费级别
     */
    private int feeType;
    private Object tag;

    private String resourceID;
    private List files;

    /**
     * Stores the flag in protocolID as 1 or 0. Any positive protocolID set later reads back as
     * true, while zero or negative values read as false.
     */
    public void setReadFlag(boolean flag) {
        protocolID = flag ? 1 : 0;
    }

    public boolean getReadFlag() {
        return protocolID > 0;
    }

    public List getFiles() {
        return files;
    }

    public void setFiles(List aFiles) {
        files = aFiles;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String aResourceID) {
        resourceID = aResourceID;
    }

    /**
     * 消息编号
     *
     * @return message id
     */
    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String aMessageId) {
        messageID = aMessageId;
    }

    /**
     * 计费用户代码
     */
    public String getPayer() {
        return payer;
    }

    /**
     * 设置计费用户代码
     */
    public void setPayer(String aPayer) {
        payer = aPayer;
    }

    /**
     * 短信编码
     */
    public int getDataCoding() {
        return dataCoding;
    }

    /**
     * 设置短信编码
     *
     * @param aDataCoding
     */
    public void setDataCoding(int aDataCoding) {
        dataCoding = aDataCoding;
    }

    /**
     * 发送结果，错误码
     */
    public int getResult() {
        return result;
    }

    public void setResult(int aResult) {
        result = aResult;
    }

    /**
     * 短信内容的底层数据
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * (以SMS而言)短信内容的底层数据
     *
     * @param aContent 短信内容
     */
    public void setContent(byte[] aContent) {
        // Rejects null or empty arrays, so content set here is never empty. The array is kept by
        // reference, not copied.
        if (aContent == null || aContent.length == 0) {
            throw new IllegalArgumentException();
        }
        content = aContent;
    }

    private byte[] content;

    /**
     * 设置GBK编码的消息体
     *
     * @param GBKText 消息体内容
     * @return 是否有效
     */
    public boolean setGBKMessage(String GBKText) {
        // Encodes with GB18030, a superset of GBK, and sets dataCoding to 0x0F. It returns false
        // only when the charset is unavailable, and in that case content and dataCoding keep their
        // old values.
        if (GBKText == null || GBKText.length() == 0) {
            throw new IllegalArgumentException();
        }
        try {
            content = GBKText.getBytes("GB18030");
            if (content.length == 0) {
                throw new IllegalArgumentException();
            }
        } catch (UnsupportedEncodingException ex) {
            return false;
        }

        dataCoding = 0x0F;

        return true;
    }

    /**
     * 设置英文编码的消息体
     *
     * @param pText 消息体内容（英文字符串）
     * @return 是否有效
     */
    public boolean setEnglishMessage(String pText) {
        if (pText == null || pText.length() == 0) {
            throw new IllegalArgumentException();
        }
        try {
            // String.getBytes replaces characters outside ASCII with '?' instead of rejecting
            // them. Callers should therefore test with SmsUtil.isAscii first, as setMessage does.
            content = pText.getBytes("ASCII");
            if (content.length == 0) {
                throw new IllegalArgumentException();
            }
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
        dataCoding = 0;
        return true;
    }

    /**
     * 设置Unicode编码的消息体
     *
     * @param pText 消息体内容
     * @return 是否有效
     */
    public boolean setUnicodeMessage(String pText) {
        if (pText == null || pText.length() == 0) {
            throw new IllegalArgumentException();
        }
        try {
            // UTF-16BE uses two bytes per BMP character, so "你好" becomes 4 bytes. dataCoding is
            // set to 8.
            content = pText.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
        dataCoding = 8;
        return true;
    }

    /**
     * 封装短信内容
     *
     * @param aTextMessage
     * @return 是否有效
     */
    public boolean setMessage(String aTextMessage) {
        // isAscii throws IllegalArgumentException on null, so a null argument fails here before
        // either setter runs.
        if (SmsUtil.isAscii(aTextMessage)) {
            return setEnglishMessage(aTextMessage);
        } else {
            return setUnicodeMessage(aTextMessage);
        }
    }

    public boolean setSubject(String aSubject) {
        if (aSubject == null || aSubject.length() == 0) {
            throw new IllegalArgumentException();
        }
        try {
            // The subject goes into the same content field as message text, so it replaces any
            // body set earlier. It is encoded as UTF-8 with dataCoding 1.
            content = aSubject.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
        dataCoding = 1;
        return true;
    }

    /**
     * 短信源
     */
    public String getMessageSource() {
        return messageSource;
    }

    /**
     * 设置短信源
     *
     * @param aMessageSource
     */
    public void setMessageSource(String aMessageSource) {
        messageSource = aMessageSource;
    }

    /**
     * 获取收费级别
     */
    public int getFeeType() {
        return feeType;
    }

    /**
     * 设置收费级别
     *
     * @param aFeeType 收费级别
     */
    public void setFeeType(int aFeeType) {
        feeType = aFeeType;
    }

    /**
     * 获取收费值
     */
    public int getFeeCode() {
        return feeCode;
    }

    /**
     * 设置收费值
     *
     * @param aFeeCode 收费值
     */
    public void setFeeCode(int aFeeCode) {
        feeCode = aFeeCode;
    }

    /**
     * 用户自定义对象
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 用户自定义对象
     *
     * @param aObject
     */
    public void setTag(Object aObject) {
        tag = aObject;
    }

    public ArrayList getDestAddr() {
        return destAddr;
    }

    /**
     * 目的地址
     *
     * @param aDestAddr 地址列表
     */
    public void setDestAddr(ArrayList aDestAddr) {
        // Rejects null and accepts at most 200 entries. The list is kept by reference, so later
        // changes to it are not checked against the limit.
        if (aDestAddr == null || aDestAddr.size() > 200) {
            throw new IllegalArgumentException();
        }
        destAddr = aDestAddr;
    }

    /**
     * 目的地址
     *
     * @param aDestAddr 地址
     */
    public boolean addDestAddr(String aDestAddr) {
        // Returns false for null or when 200 entries are already held, so the 201st add fails. The
        // list is created on first use, and a blank address is added as an empty string after
        // trimming.
        if (aDestAddr == null) {
            return false;
        }
        aDestAddr = aDestAddr.trim();
        if (destAddr == null) {
            destAddr = new ArrayList();
        }
        if (destAddr.size() >= 200) {
            return false;
        }
        destAddr.add(aDestAddr);
        return true;
    }

    public int getEsmClass() {
        return esmClass;
    }

    public void setEsmClass(int aEsmClass) {
        esmClass = aEsmClass;
    }

    public String getLinkID() {
        return linkID;
    }

    public void setLinkID(String aLinkID) {
        linkID = aLinkID;
    }

    public int getProtocolID() {
        return protocolID;
    }

    public void setProtocolID(int aProtocolID) {
        protocolID = aProtocolID;
    }

    public int getRegisteredDelivery() {
        return registeredDelivery;
    }

    public void setRegisteredDelivery(int aRegisteredDelivery) {
        registeredDelivery = aRegisteredDelivery;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String aServiceCode) {
        // Trims surrounding whitespace but stores null and empty strings as given.
        if (aServiceCode != null) {
            aServiceCode = aServiceCode.trim();
        }
        serviceCode = aServiceCode;
    }

    public String getSourceAddr() {
        return sourceAddr;
    }

    /**
     * 设置来源地址
     *
     * @param aSourceAddr 来源地址
     */
    public void setSourceAddr(String aSourceAddr) {
        if (aSourceAddr != null) {
            aSourceAddr = aSourceAddr.trim();
        }
        sourceAddr = aSourceAddr;
    }

    public int getPacketTotal() {
        return packetTotal;
    }

    public void setPacketTotal(int aPacketTotal) {
        packetTotal = aPacketTotal;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(int aPacketNumber) {
        packetNumber = aPacketNumber;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int aPriority) {
        priority = aPriority;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String aScheduleTime) {
        scheduleTime = aScheduleTime;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(String aValidityPeriod) {
        validityPeriod = aValidityPeriod;
    }

    /**
     * Only the content array is copied. The destAddr and files lists and the tag object are
     * shared, so adding a destination to one message also adds it to the copy.
     */
    public Object dup() {
        SmsMT m = new SmsMT();
        m.content = SmsUtil.dup(content);
        m.dataCoding = dataCoding;
        m.destAddr = destAddr;
        m.esmClass = esmClass;
        m.feeCode = feeCode;
        m.feeType = feeType;
        m.linkID = linkID;
        m.messageID = messageID;
        m.messageSource = messageSource;
        m.packetNumber = packetNumber;
        m.packetTotal = packetTotal;
        m.payer = payer;
        m.priority = priority;
        m.protocolID = protocolID;
        m.registeredDelivery = registeredDelivery;
        m.result = result;
        m.scheduleTime = scheduleTime;
        m.serviceCode = serviceCode;
        m.sourceAddr = sourceAddr;
        m.tag = tag;
        m.validityPeriod = validityPeriod;
        m.resourceID = resourceID;
        m.files = files;

        return m;
    }

    /**
     * destAddr must be non-null here. For ASCII content "hi", destinations a and b, source src and
     * no id, this gives "SmsMT[a;b;src,hi,-1]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SmsMT[");
        int i = 0;
        for (; i < destAddr.size(); i++) {
            sb.append(destAddr.get(i)).append(';');
        }
        sb.append(sourceAddr).append(',').append(SmsUtil.getLetter(this)).append(',');
        sb.append(result);
        // The message id is appended only after one has been set.
        if (messageID != null) {
            sb.append(',').append(messageID);
        }
        sb.append(']');
        return sb.toString();
    }

}
