package app.valrivik;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.DataFile;
import org.mivedex.smsapi.MessageListener;
import org.mivedex.smsapi.SmsDR;
import org.mivedex.smsapi.SmsMO;
import org.mivedex.smsapi.SmsMT;

/**
 * Concrete MMPP SMS session: builds SUBMIT and parses DELIVER, REPORT
 * and the related MO and response commands.
 *
 * @package app.valrivik
 */
public final class SmsProtocolSession extends ProtocolSession {

    public SmsProtocolSession(MessageListener listener) {
        super(listener);
    }

    /** Encode and send an MMPP SUBMIT carrying an SMS, with the given sequence number. */
    protected void sendSubmit(SmsMT mt, int sequence) {
        int serviceType = 0;
        if (mt.getResourceID() != null || mt.getFiles() != null)
            serviceType = 1;
        if (serviceType != 0) {
            // The esm_class field carries the file count.
            if (mt.getFiles() != null)
                mt.setEsmClass(mt.getFiles().size());
        }
        sender.clear();
        sender.putInt(4, serviceType != 0 ? CommandId.MMS_SUBMIT : CommandId.SUBMIT);
        sender.putInt(8, sequence);
        sender.putByte(28, mt.getPacketTotal());
        sender.putByte(29, mt.getPacketNumber());
        sender.putByte(30, mt.getRegisteredDelivery() > 0 ? 1 : 0);
        sender.putByte(31, mt.getPriority());
        sender.putFixedString(32, mt.getServiceCode(), 10);
        sender.putFixedString(42, mt.getPayer(), 21);
        sender.putByte(63, mt.getProtocolID());
        sender.putByte(64, mt.getEsmClass());
        sender.putByte(65, mt.getDataCoding());
        sender.putFixedString(66, mt.getValidityPeriod(), 16);
        sender.putFixedString(82, mt.getScheduleTime(), 16);
        sender.putFixedString(98, mt.getSourceAddr(), 21);
        ArrayList destAddr = mt.getDestAddr();
        // Count fields are one byte for plain SMS at version <= 0x20, otherwise four bytes.
        int pos = 119;
        if (serviceType == 0 && getVersion() <= 0x20) {
            sender.putByte(pos++, destAddr.size());
        } else {
            sender.putInt(pos, destAddr.size());
            pos += 4;
        }
        for (int i = 0; i < destAddr.size(); i++) {
            sender.putFixedString(pos, (String) destAddr.get(i), 21);
            pos += 21;
        }
        int length = (mt.getContent() == null) ? 0 : mt.getContent().length;
        if (serviceType == 0 && getVersion() <= 0x20) {
            sender.putByte(pos++, length);
        } else {
            sender.putInt(pos, length);
            pos += 4;
        }
        sender.putFixedBytes(pos, mt.getContent(), length);
        pos += length;
        sender.clearRange(pos, 28);
        pos += 28;
        if (serviceType != 0) {
            sender.putFixedString(pos, mt.getResourceID(), 40);
            pos += 40;
            List files = mt.getFiles();
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    DataFile file = (DataFile) files.get(i);
                    byte[] temp;
                    int temp_length;
                    // fileName
                    temp = encodeTruncated(file.getFileName(), "UTF-8", 255);
                    temp_length = (temp == null) ? 0 : temp.length;
                    sender.putByte(pos++, temp_length);
                    sender.putBytes(pos, temp);
                    pos += temp_length;
                    // dataType
                    sender.putByte(pos++, file.getDataType());
                    temp = file.getData();
                    temp_length = (temp == null) ? 0 : temp.length;
                    sender.putInt(pos, temp_length);
                    pos += 4;
                    sender.putBytes(pos, temp);
                    pos += temp_length;
                }
            }
        }
        socket.sendPacket(sender, pos);
    }

    private byte[] encodeTruncated(String text, String charset, int length) {
        try {
            if (text == null)
                return null;
            byte[] data = text.getBytes(charset);
            if (data.length <= length)
                return data;
            byte[] temp = new byte[length];
            System.arraycopy(data, 0, temp, 0, length);
            return temp;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Return the status field of a just-read CONNECT_RESP. */
    protected int getStatus() {
        return reader.getInt(12);
    }

    /** Parse a REPORT body (short format) into SmsDR. */
    private SmsDR parseReport() {
        SmsDR dr = new SmsDR();
        dr.setDestAddr(reader.getString(28, 21));
        dr.setSourceAddr(reader.getString(49, 21));
        byte[] bytes = reader.getBytes(70, 16);
        dr.setMessageID(new String(Hex.encodeHex(bytes)));
        dr.setReceipt(reader.getInt(86));
        dr.setStatus(reader.getString(90, 7));
        dr.setSubmitTime(reader.getString(97, 10));
        dr.setDoneTime(reader.getString(107, 10));
        dr.setErrorCode(reader.getInt(117));
        return dr;
    }

    /** Parse the MMS report layout (64-byte status, 16-byte times, server node) into SmsDR. */
    private SmsDR parseMmsReport() {
        SmsDR dr = new SmsDR();
        dr.setDestAddr(reader.getString(28, 21));
        dr.setSourceAddr(reader.getString(49, 21));
        byte[] bytes = reader.getBytes(70, 16);
        dr.setMessageID(new String(Hex.encodeHex(bytes)));
        dr.setReceipt(reader.getInt(86));
        dr.setStatus(reader.getString(90, 64));
        dr.setSubmitTime(reader.getString(154, 16));
        dr.setDoneTime(reader.getString(170, 16));
        dr.setServerNode(reader.getString(186, 16));
        return dr;
    }

    /** Parse the read reply carried by MMS_READ_REPLY; same layout as the MMS report. */
    private SmsDR parseReadReply() {
        return parseMmsReport();
    }

    /** Parse a DELIVER body into SmsMO; extModel forces the four-byte content length. */
    private SmsMO parseMo(boolean extModel) {
        SmsMO mo = new SmsMO();
        // Content length is one byte for the short form at version <= 0x20, otherwise four bytes.
        int pos, contentSize;
        if (extModel || getVersion() > 0x20) {
            pos = 87;
            contentSize = reader.getInt(83);
        } else {
            pos = 84;
            contentSize = reader.getUnsignedByte(83);
        }
        if (contentSize > 0) {
            mo.setContent(reader.getBytes(pos, contentSize));
        } else
            contentSize = 0;
        mo.setDataCoding(reader.getUnsignedByte(61));
        mo.setDestAddr(reader.getString(28, 21));
        mo.setEsmClass(reader.getUnsignedByte(60));
        byte[] bytes = reader.getBytes(12, 16);
        mo.setMessageID(new String(Hex.encodeHex(bytes)));
        mo.setProtocolID(reader.getUnsignedByte(59));
        mo.setServiceCode(reader.getString(49, 10));
        mo.setSourceAddr(reader.getString(62, 21));
        mo.setLinkID(reader.getString(pos + contentSize, 20));
        return mo;
    }

    /**
     * Parse an MO with attachments: MO header, then server node / receive time /
     * resource id, then getFileCount() file blocks (name length, name, data type, data length, data).
     */
    private SmsMO parseMmsMo() {
        SmsMO mo = parseMo(true);
        int pos = 107 + mo.getContentSize();
        mo.setServerNode(reader.getString(pos, 16));
        pos += 16;
        mo.setReceiveTime(reader.getString(pos, 16));
        pos += 16;
        mo.setResourceID(reader.getString(pos, 40));
        pos += 40;
        if (mo.getFileCount() <= 0)
            return mo;
        ArrayList files = new ArrayList();
        for (int i = 0; i < mo.getFileCount(); i++) {
            int temp_length = reader.getUnsignedByte(pos++);
            DataFile file = new DataFile();
            file.setFileName(reader.getString(pos, temp_length));
            pos += temp_length;
            file.setDataType(reader.getUnsignedByte(pos++));
            temp_length = reader.getInt(pos);
            pos += 4;
            file.setData(reader.getBytes(pos, temp_length));
            pos += temp_length;
            files.add(file);
        }
        mo.setFiles(files);
        return mo;
    }

    /** Write a 32-byte MMPP response with the echoed sequence number. */
    private void sendResponse(int sequence, int commandId) {
        synchronized (sender) {
            sender.clear();
            sender.putInt(4, commandId);
            sender.putInt(8, sequence);
            socket.sendPacket(sender, 32);
        }
    }

    /** Read an inbound DELIVER (MO), notify the handler, and reply DELIVER_RESP. */
    protected void onDeliver() {
        int sequence = reader.getInt(8);
        notifySmsMo(parseMo(false));
        sendResponse(sequence, CommandId.DELIVER_RESP);
    }

    /** Read an inbound MO with attachments, notify the handler, and reply MMS_DELIVER_RESP. */
    protected void onMmsDeliver() {
        int sequence = reader.getInt(8);
        notifyMmsMo(parseMmsMo());
        sendResponse(sequence, CommandId.MMS_DELIVER_RESP);
    }

    /** Read an inbound REPORT, notify the handler, and reply REPORT_RESP. */
    protected void onReport() {
        int sequence = reader.getInt(8);
        notifySmsDr(parseReport());
        sendResponse(sequence, CommandId.REPORT_RESP);
    }

    /** Read an inbound MMS report, notify the handler, and reply MMS_REPORT_RESP. */
    protected void onMmsReport() {
        int sequence = reader.getInt(8);
        notifyMmsDr(parseMmsReport());
        sendResponse(sequence, CommandId.MMS_REPORT_RESP);
    }

    /** Read an inbound MMS read reply, notify the handler, and reply MMS_READ_REPLY_RESP. */
    protected void onMmsReadReply() {
        int sequence = reader.getInt(8);
        notifyMmsRr(parseReadReply());
        sendResponse(sequence, CommandId.MMS_READ_REPLY_RESP);
    }

    protected void onSubmitResp() {
        int status = reader.getInt(28);
        byte[] messageId = reader.getBytes(12, 16);
        super.handleResponse(true, reader.getInt(8), status, messageId, null);
    }

    protected void onMmsSubmitResp() {
        int status = reader.getInt(28);
        byte[] messageId = reader.getBytes(12, 16);
        super.handleResponse(false, reader.getInt(8), status, messageId, reader.getString(32, 40));
    }

    private static final Log log = LogFactory.getLog(SmsProtocolSession.class);
}
