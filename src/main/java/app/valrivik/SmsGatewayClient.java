/*
 * Runs one gateway connection: login, a background receive loop, submits under a bounded window of
 * pending requests, and routing of responses. connect() exchanges the login packets on the
 * caller's thread and only then starts the receiver, whose receive() passes each packet to the
 * subclass's handleCommand. Submitting threads and the receive thread share one PduWriter and
 * build every packet under its monitor. A submit registers its sequence id in window before
 * sending. handleResponse removes that id and either wakes the caller waiting on the SmsMT's
 * monitor or calls the listener.
 */
package app.valrivik;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.nio.BufferOverflowException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.ClientError;
import org.mivedex.smsapi.MessageClient;
import org.mivedex.smsapi.MessageListener;
import org.mivedex.smsapi.SmsDR;
import org.mivedex.smsapi.SmsMO;
import org.mivedex.smsapi.SmsMT;
import org.mivedex.smsapi.SmsUtil;

public abstract class SmsGatewayClient extends MessageClient implements ReceiveHandler
{
  private static final Log log = LogFactory.getLog(SmsGatewayClient.class);
  protected MessageListener listener;
  /**
   * One writer shared by submitting threads and the receive thread's replies; every packet is
   * built and sent while holding its monitor.
   */
  protected PduWriter sender = null;
  /**
   * Used by connect() before the receiver starts and by the receive loop afterwards.
   */
  protected PduReader reader = null;
  protected SequenceGenerator sequence = new SequenceGenerator();
  protected PendingRequests window = new PendingRequests();
  protected SmsConnection socket = new SmsConnection();

  /**
   * Time of the last received packet, which receive() compares with the enquire-link time to
   * decide on a keep-alive.
   */
  protected long lastReceiveTime;

  public SmsGatewayClient(MessageListener listener) {
    this.listener = listener;
    this.sender = new PduWriter(this.getSendBufferSize());
    this.reader = new PduReader();
  }

  public boolean isBound() {
    return this.socket.isConnected();
  }

  public final void receive() throws IOException {
    this.reader.reset();

    do {
      try {
        while(!this.socket.readPacket(this.reader));

        this.lastReceiveTime = System.currentTimeMillis();
        // An unknown command id makes handleCommand return false and ends this loop.
        if(!this.handleCommand(this.reader)) {
          return;
        }

        this.reader.reset();
      } catch (InterruptedIOException e) {
        if(!this.isBound()) {
          return;
        }

        // On a read timeout the link is kept alive: with an enquire-link time of 30000 ms and
        // 31000 ms since the last packet, an ACTIVE_TEST is sent.
        if(System.currentTimeMillis() - this.lastReceiveTime >= this.getEnquireLinkTime()) {
          this.sendActiveTest();
        }
      }
    } while(this.isBound());

  }
  
  /**
   * Notification that this client has been stopped
   */
  public void onStopped() {
    // Every still-pending request is taken out of the window and handed to the listener as closed.
    this.notifyClosed(this.window.takeAll());
  }

  public void close() {
    this.socket.stopReceiver(60000L);
  }

  protected abstract boolean handleCommand(PduReader pdu);

  protected abstract void sendActiveTest();

  /**
   * notifyBindAck and notifyClosed run the callback on a daemon thread, so the caller is not
   * blocked and the JVM is not kept alive. The other notify methods call the listener on the
   * current thread, which for MO messages, reports and acks is the receive thread.
   */
  protected void notifyBindAck(int status) {
    if(this.listener != null) {
      BindAckNotifier notifier = new BindAckNotifier(this, this.listener, status);

      notifier.setDaemon(true);
      notifier.start();
    }

  }

  protected void notifySmsMtAck(SmsMT mt) {
    if(this.listener != null) {
      this.listener.onSmsMTAck(mt);
    }

  }

  protected void notifyMmsMtAck(SmsMT mt) {
    if(this.listener != null) {
      this.listener.onMmsMTAck(mt);
    }

  }

  protected void notifyClosed(final ArrayList messages) {
    if(this.listener != null) {
      ClosedNotifier notifier = new ClosedNotifier(this, this.listener, messages);

      notifier.setDaemon(true);
      notifier.start();
    }

  }

  protected void notifySmsDr(SmsDR report) {
    if(this.listener != null) {
      this.listener.onSmsDR(report);
    }

  }

  protected void notifySmsMo(SmsMO mo) {
    if(this.listener != null) {
      this.listener.onSmsMO(mo);
    }

  }

  protected void notifyMmsDr(SmsDR report) {
    if(this.listener != null) {
      this.listener.onMmsDR(report);
    }

  }

  protected void notifyMmsRr(SmsDR report) {
    if(this.listener != null) {
      this.listener.onMmsRR(report);
    }

  }

  protected void notifyMmsMo(SmsMO mo) {
    if(this.listener != null) {
      this.listener.onMmsMO(mo);
    }

  }

  /**
   * Splits the text into parts sized by getMaxEnglishChars and getMaxChineseChars and gives every
   * part all the destinations. It submits the parts together and returns them with their results.
   */
  public ArrayList send(String sourceAddr, String destAddr, String message, int priority, int deliveryStatusReport, String serviceType, long timeout, Object tag, int throttle) {
    sourceAddr = SmsUtil.trim(sourceAddr);
    destAddr = SmsUtil.trim(destAddr);
    if(destAddr == null) {
      throw new IllegalArgumentException("destAddr is empty");
    } else {
      message = SmsUtil.trim(message);
      if(message == null) {
        throw new IllegalArgumentException("message is empty");
      } else {
        ArrayList messageList = new ArrayList();
        SmsMT[] parts = SmsUtil.createLongMessage(message, this.getMaxEnglishChars(), this.getMaxChineseChars());
        
        // Priority is clamped to 0..9: 12 becomes 9, -3 becomes 0.
        if(priority > 9) {
          priority = 9;
        } else if(priority < 0) {
          priority = 0;
        }

        for(int i = 0; i < parts.length; ++i) {
          parts[i].setSourceAddr(sourceAddr);
          parts[i].setServiceCode(serviceType);
          parts[i].setPriority(priority);
          parts[i].setRegisteredDelivery(deliveryStatusReport > 0 ? 1 : 0);
          parts[i].setTag(tag);

          // "123;456" gives each part the two destinations 123 and 456; StringTokenizer skips
          // empty tokens.
          StringTokenizer tokenizer = new StringTokenizer(destAddr, ";");
          while(tokenizer.hasMoreTokens()) {
            parts[i].addDestAddr(tokenizer.nextToken());
          }

          messageList.add(parts[i]);
        }

        this.submitAndWait(messageList, timeout, throttle);
        return messageList;
      }
    }
  }

  /**
   * Submits one message with no throttle; a timeout of 0 or less returns without waiting, leaving
   * the ack to the listener.
   */
  public final void send(SmsMT mt, long timeout) {
    ArrayList messages = new ArrayList();
    messages.add(mt);
    this.submitAndWait(messages, timeout, 0);
  }

  /**
   * Throws NotBoundException when unconnected; otherwise asks the window for room under
   * getWindowSize without waiting.
   */
  public final boolean available() throws NotBoundException {
    if(!this.isBound()) {
      throw new NotBoundException();
    } else {
      return this.window.waitForCapacity(super.getWindowSize(), 0L);
    }
  }

  /**
   * Validation comes first, so bad input throws before any connect or send.
   */
  protected final void submitAndWait(ArrayList messages, long timeout, int throttle) {
    this.validateMessages(messages);
    if(!this.isBound()) {
      this.connect();
    }

    this.setResults(messages, 0);
    // If the window stays full past getWindowTimeout, BufferOverflowException is thrown before
    // anything is sent.
    if(!this.window.waitForCapacity(super.getWindowSize(), super.getWindowTimeout())) {
      throw new BufferOverflowException();
    } else {
      boolean waitForResponse = timeout > 0L;
      if(waitForResponse) {
        // The result ERROR_ACK_TIMEOUT marks a caller waiting for a response. It is set before any
        // submit is sent, so a fast response still finds it in handleResponse.
        this.setResults(messages, ClientError.ERROR_ACK_TIMEOUT);
      }

      for(int index = 0; index < messages.size(); ++index) {
        SmsMT mt = (SmsMT)messages.get(index);
        int sequenceId = this.sequence.nextSequence();
        // The entry is added before sending, so a response that arrives at once can find it.
        this.window.add(sequenceId, mt);

        try {
          synchronized (this.sender)
          {
            this.sendSubmit(mt, sequenceId);
          }
        } catch (IOException e) {
          // A send failure calls close() and rethrows the IOException unchecked.
          this.close();
          throw sneakyThrow(e);
        }

        // Sleeps only between parts: three parts with throttle 100 sleep twice, 200 ms in all.
        if(throttle > 0 && index < messages.size() - 1) {
          try {
            Thread.sleep(throttle);
          } catch (Throwable e) {
          }
        }
      }

      if(waitForResponse) {
        try {
          // One deadline covers every message, so with a 5000 ms timeout later messages wait only
          // for what the earlier ones left.
          long deadline = System.currentTimeMillis() + timeout;

          for(int index = 0; index < messages.size(); ++index) {
            SmsMT mt = (SmsMT)messages.get(index);
            synchronized (mt)
            {
              // Waits only while the marker remains. handleResponse sets the result and notifies
              // under this same monitor, so a response arriving after the check still wakes the
              // wait.
              if(mt.getResult() == ClientError.ERROR_ACK_TIMEOUT) {
                long remaining = deadline - System.currentTimeMillis();
                if(remaining > 0L) {
                  mt.wait(remaining);
                }
              }
            }
          }
        } catch (Throwable e) {
          // Wait failures are only logged, an interrupt is kept; messages with no response keep the
          // marker as their result.
          log.error("wait submit response failure", e);
          if(e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
        }
      }

    }
  }

  protected abstract void sendSubmit(SmsMT mt, int sequenceId) throws IOException;

  /**
   * Each message needs at least one destination, every destination must pass SmsHelper.isDigits,
   * and content must be non-empty; the first failure throws IllegalArgumentException.
   */
  protected void validateMessages(ArrayList messages) {
    for(int index = 0; index < messages.size(); ++index) {
      SmsMT mt = (SmsMT)messages.get(index);
      ArrayList phones = mt.getDestAddr();
      if(phones == null || phones.size() == 0) {
        throw new IllegalArgumentException("destAddr is empty");
      }

      for(int phoneIndex = 0; phoneIndex < phones.size(); ++phoneIndex) {
        String phone = (String)phones.get(phoneIndex);
        
        if(!SmsHelper.isDigits(phone)) {
          throw new IllegalArgumentException("invalid phone number: " + phone);
        }
      }

      byte[] content = mt.getContent();
      if(content == null || content.length == 0) {
        throw new IllegalArgumentException("content is empty");
      }
    }

  }

  private void setResults(ArrayList messages, int result) {
    for(int index = 0; index < messages.size(); ++index) {
      ((SmsMT)messages.get(index)).setResult(result);
    }

  }

  protected abstract void sendConnect() throws IOException;

  protected abstract int readConnectResponse() throws IOException;

  /**
   * Synchronized so concurrent callers bind once; a later caller returns at the isBound check.
   */
  public final synchronized void connect() {
    if(this.isBound()) {
      return;
    }

    try {
      try {
        // Failures here and in sendConnect are replaced by an Exception with a readable message.
        // Every failure ends in disconnect and an unchecked ConnectException carrying that
        // message.
        this.socket.connect(this.getRemoteAddr(), this.getRemotePort(), this.getSocketTimeout());
      } catch (IOException e) {
        throw new Exception("can not connect to " + this.getRemoteAddr() + ":" + this.getRemotePort());
      }

      try {
        this.sendConnect();
      } catch (IOException e) {
        throw new Exception("send connect package fail");
      }

      int status = this.readConnectResponse();
      // The listener receives the status even when it is a failure, before the check.
      this.notifyBindAck(status);
      if(!this.isSuccessCode(status)) {
        throw new Exception("connect fail, error code is " + status);
      }

      // The receiver starts only after a successful login, so readConnectResponse never competes
      // with receive() for the reader.
      this.socket.startReceiver(this);
    } catch (Exception e) {
      String message = e.getMessage();
      this.socket.disconnect();
      throw sneakyThrow(new ConnectException(message));
    }
  }

  protected boolean isSuccessCode(int code) {
    return code == 0;
  }

  protected void handleResponse(boolean isSms, int sequenceId, int result, byte[] messageId, String resourceId) {
    // A sequence id that is not in window, whether unknown or already taken, is ignored.
    SmsMT mt = this.window.take(sequenceId);
    if(mt != null) {
      if(result == 0) {
        mt.setMessageID(new String(Hex.encodeHex(messageId)));
      }

      if(!isSms) {
        mt.setResourceID(resourceId);
      }

      // The marker shows a caller in submitAndWait, even one whose deadline has passed, so that
      // caller's message is updated and notified instead of the listener; otherwise the ack goes
      // to the listener.
      if(mt.getResult() == ClientError.ERROR_ACK_TIMEOUT) {
        synchronized (mt)
        {
          mt.setResult(result);
          mt.notify();
        }
      } else {
        mt.setResult(result);
        if(isSms) {
          this.notifySmsMtAck(mt);
        } else {
          this.notifyMmsMtAck(mt);
        }
      }

    }
  }
  
  static Log getLog() {
    return log;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable escape undeclared. The method never returns, so
    // callers write throw sneakyThrow(e) to make the statement a throw.
    throw (T) thrown;
  }
}
