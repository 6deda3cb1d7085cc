/*
 * Sends a batch of SSDP messages from a background thread, pacing them with delays. run waits a
 * random time below maxDelayMillis, then repeats the batch count times, pausing before each pass
 * and after each send. Each successful send is logged and passed to the core's action listeners,
 * and each failed one to its event listeners. A supplied latch is counted down at the end.
 */
package com.jalrevik.upnp.driver.advert;

import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.driver.Action;
import com.jalrevik.upnp.driver.ActionStatus;
import com.jalrevik.upnp.driver.UpnpPacketLogging;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.AbstractSsdpControlPoint;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpSendMessageException;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable used to send messages asynchronously inside a new thread
 *
 *
 */
public class UpnpDeviceSendMessage implements Runnable {

    public static final int MIN_DELAY_MILLIS_BETWEEN_MESSAGES = 200;
    private static final int DELAY_MILLIS_BETWEEN_MESSAGES = 20;
    /**
     * One generator, shared by every instance, picks each batch's initial delay.
     */
    private static Random random = new Random();
    private AbstractUpnpCore upnp;
    private SsdpMessage[] messages;
    private ActionStatus status;
    private int maxDelayMillis;
    private int count;
    private CountDownLatch doneSignal;

    public UpnpDeviceSendMessage(AbstractUpnpCore upnp, SsdpMessage[] messages, ActionStatus status, int maxDelayMillis, int count, CountDownLatch doneSignal) {
        this.upnp = upnp;
        this.messages = messages;
        this.status = status;

        // enforce a minimum for the random initial delay
        if (maxDelayMillis < MIN_DELAY_MILLIS_BETWEEN_MESSAGES) {
            // Raising small values to 200 also keeps the bound passed to Random.nextInt positive,
            // which it requires; a discover with MX 0 gives -500 here and becomes 200.
            this.maxDelayMillis = MIN_DELAY_MILLIS_BETWEEN_MESSAGES;
        } else {
            this.maxDelayMillis = maxDelayMillis;
        }

        this.count = count;
        this.doneSignal = doneSignal;
    }

    @Override
	public void run() {

        Thread.currentThread().setName("upnp-sendmsg_" + Thread.currentThread().getId());

        if (upnp != null) {
            AbstractSsdpControlPoint ssdp = upnp.getSsdp();

            if (ssdp != null && this.messages != null) {

                // sleep a random amount of time up to maxDelayMillis
                int randomDelay = random.nextInt(maxDelayMillis);
                // With two messages, count 2 and maxDelayMillis 750, the batch takes the random 0
                // to 749 ms plus 2 × (200 + 2 × 20) = 480 ms.
                sleep(randomDelay);

                SsdpMessage message;

                // send the whole batch count times
                for (int c = 0; c < count; c++) {

                    // waste a little time
                    sleep(MIN_DELAY_MILLIS_BETWEEN_MESSAGES);

                    for (int i = 0; i < messages.length; ++i) {

                        message = messages[i];

                        try {
                            ssdp.sendMessage(message);

                            // sleep a tiny bit in between sending multiple messages for
                            // the same id / advertisement batch
                            sleep(DELAY_MILLIS_BETWEEN_MESSAGES);

                            Action action = new Action(message, status);
                            UpnpPacketLogging.log(action);

                            upnp.notifyActionListeners(action);
                        } catch (SsdpSendMessageException e) {

                            // A failed message is not retried; the loop moves on to the next one.
                            Logger.log("UPNP_ADVERT|SEND_MESSAGE_ERROR|" +
                                    "failed to send message: " + message  + " Exception: " + e.toString());

                            upnp.notifyEventListeners(e);
                        }

                    }
                }
            }

        }

        // Reached even when upnp, its ssdp or the messages are null, so a waiter still gets its
        // count.
        if (doneSignal != null) {
            Logger.log("UpnpDeviceSendMessage doneSignal.countDown()");

            doneSignal.countDown();
        }
    }

    /**
     * Swallows InterruptedException, which clears the thread's interrupted flag, so an interrupt
     * ends only the current pause and the sends continue.
     */
    private void sleep(int time) {

        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            //ignore
        }
    }
}
