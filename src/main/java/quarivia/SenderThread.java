/*
 * Runs as a background thread that takes packets queued by other threads, joins packets that share
 * a target and type into one buffer, and sends each batch through the tunnel state, which encodes
 * the bytes in place and then transmits them. Producers call enqueue, which appends to
 * pendingQueue under its lock and notifies. run waits on that same lock, moves the pending packets
 * into currentBatch, may wait for the tunnel to become ready or hold back an audio batch under
 * load, and then flushes. sendTimed wraps sendPacket to log slow sends and to update lastSendTime,
 * which the hold-back check reads. shutdown sets a stop flag and wakes the loop, which ends on its
 * next pass.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SenderThread extends Thread
{

    /**
     * Other threads fill this through enqueue. Its monitor guards the wait and notify handoff with
     * run.
     */
    public List<Packet> pendingQueue;
    /**
     * Only run adds to this list. Packets stay here across a held-back pass until they are flushed
     * and cleared.
     */
    public List<Packet> currentBatch;
    /**
     * Set by shutdown. run reads it both in its loop and in its wait condition.
     */
    boolean stopRequested;
    boolean finished;
    MediaEngine client;
    SignalingClient signalingClient;
    TunnelState tunnelState;
    /**
     * Set at the start and end of each sendTimed call. A value of 0 means nothing has been sent
     * yet, which turns off the hold-back in run.
     */
    long lastSendTime;
    /**
     * sendBuffer and fallbackBuffer get 2176 + 3 * 1024 = 5248 bytes each, and headerBuffer gets
     * 2176 + 1024 = 3200.
     */
    int bufferSize;
    int extraBufferSize;
    boolean running;
    byte sendBuffer[];
    byte fallbackBuffer[];
    byte headerBuffer[];
    /**
     * Incremented on each pass that waits for the tunnel and halved on each pass that does not. It
     * scales the poll count in waitForTunnel.
     */
    int waitCount;
    /**
     * Only ever increases, so the poll budget in waitForTunnel shrinks over the thread's lifetime.
     */
    int retryCount;
    /**
     * True when the last enqueued packet or sent batch had type 5 or 6.
     */
    boolean isAudio;

    public SenderThread(MediaEngine engine)
    {
        pendingQueue = null;
        currentBatch = null;
        stopRequested = false;
        finished = false;
        client = null;
        signalingClient = null;
        tunnelState = null;
        lastSendTime = 0L;
        bufferSize = 2176;
        extraBufferSize = 1024;
        running = false;
        sendBuffer = new byte[bufferSize + extraBufferSize * 3];
        fallbackBuffer = new byte[bufferSize + extraBufferSize * 3];
        headerBuffer = new byte[bufferSize + extraBufferSize];
        waitCount = 0;
        retryCount = 0;
        isAudio = false;
        client = engine;
        // engine must be non-null, since its signaling client and tunnel state are read here.
        signalingClient = client.signalingClient;
        tunnelState = client.tunnelState;
        // The wrapped lists make single add, get and size calls atomic. The wait and notify
        // handoff still needs explicit synchronized blocks on pendingQueue.
        pendingQueue = Collections.synchronizedList(new LinkedList<Packet>());
        currentBatch = Collections.synchronizedList(new LinkedList<Packet>());
    }

    public void shutdown()
    {
        try
        {
            // The flag is set before waking the loop, so the woken run sees it in its wait
            // condition and leaves the wait. Any Throwable is swallowed.
            stopRequested = true;
            wakeWaiters();
        }
        catch(Throwable throwable) { }
    }

    public void wakeWaiters()
    {
        try
        {
            // notifyAll needs the monitor of pendingQueue. Calling it without the synchronized
            // block would throw IllegalMonitorStateException.
            if(pendingQueue != null)
                synchronized(pendingQueue){
                    pendingQueue.notifyAll();
                }
        }
        catch(Throwable throwable) { }
    }

    boolean sendTimed(SendTarget target, int type, byte data[], int length)
    {
        lastSendTime = MediaEngine.now();
        boolean sent = sendPacket(target, type, data, length);
        if(client.traceLevel > 3)
        {
            // The warning fires only when traceLevel is above 3. The elapsed difference is divided
            // by 1000 with integer division, so a difference of 1900 is reported as 1.
            if(MediaEngine.now() - lastSendTime > 800L)
            {
                client.logLine(4, "WARNING, sender send took " + MediaEngine.formatLong((MediaEngine.now() - lastSendTime) / 1000L) + " sec for " + MediaEngine.intToStr(length) + " bytes");
            }
        }
        // Resetting the time after the send makes lastSendTime mark the end of the latest send,
        // which is the point run's hold-back test measures from.
        lastSendTime = MediaEngine.now();
        return sent;
    }

    /**
     * Returns true only if the tunnel send reports success. encode works on the array in place and
     * returns the encoded length, where a value below 1 counts as failure.
     */
    boolean sendPacket(SendTarget target, int type, byte data[], int length)
    {
        boolean sent = false;
        try
        {
            if(data == null)
                return false;
            // occasionally send short audio packets twice for redundancy
            if(client.forcedDuplicates < 1 && tunnelState.stability >= 100 && client.duplicateBlock < 1 && type == 5 && length > 20 && length < 611
                    && tunnelState.transportType <= 5 && tunnelState.redundancyLevel > 0 && client.elapsedTime() > 900
                    && (client.random(0, 100) > 92 || tunnelState.redundancyLevel > 1 && client.random(0, 100) > 83))
            {
                // The copy is taken before data is encoded, so both encodings start from the
                // same raw bytes.
                System.arraycopy(data, 0, fallbackBuffer, 0, length);
                // Each copy is encoded on its own. The duplicate goes out only after the first
                // send succeeds and only if its encoding gave bytes, and its result does not
                // change the return value.
                int duplicateLength = tunnelState.encode(fallbackBuffer, length, 0);
                int encodedLength = tunnelState.encode(data, length, 0);
                if(encodedLength < 1)
                    return false;
                sent = tunnelState.send(target, type, data, encodedLength);
                if(sent && duplicateLength > 0)
                    tunnelState.send(target, type, fallbackBuffer, duplicateLength);
                return sent;
            }
            int encodedLength = tunnelState.encode(data, length, 0);
            if(encodedLength >= 1)
                return tunnelState.send(target, type, data, encodedLength);
            return false;
        }
        catch(Throwable throwable)
        {
            // On an exception this returns sent, which is true only if the first send succeeded
            // before the throw.
            client.logException(2, "senderSend", throwable);
            return sent;
        }
    }

    public boolean enqueue(Packet packet)
    {
        if(pendingQueue == null)
            return false;
        // packet must be non-null, because its type is read before the lock is taken.
        if(packet.type != 5 && packet.type != 6)
            isAudio = false;
        else
            isAudio = true;
        synchronized(pendingQueue){
            pendingQueue.add(packet);
            // Wakes run if it is waiting for work.
            pendingQueue.notifyAll();
        }
        return true;
    }

    void resetQueues()
    {
        // Called after a failed pass. The packets of that pass, and any pending ones, are
        // discarded rather than sent again.
        try
        {
            if(!currentBatch.isEmpty())
                currentBatch.clear();
            if(!pendingQueue.isEmpty())
                synchronized(pendingQueue){
                    pendingQueue.clear();
                } 
        }
        catch(Throwable throwable)
        {
            client.logException(3, "SenderReset", throwable);
        }
    }

    /**
     * Sums the length of every packet in both lists. On an error, the sum so far is logged and
     * returned.
     */
    int queuedSize()
    {
        int size = 0;
        try
        {
            if(!currentBatch.isEmpty())
            {
                int j = currentBatch.size();
                for(int k = 0; k < j; k++)
                    size += currentBatch.get(k).length;
            }
            if(!pendingQueue.isEmpty())
            {
                int j = pendingQueue.size();
                for(int k = 0; k < j; k++)
                    size += pendingQueue.get(k).length;
            }
        }
        catch(Throwable throwable)
        {
            client.logException(3, "Sender.GetCacheSize", throwable);
        }
        return size;
    }

    boolean waitForTunnel()
    {
        try
        {
            retryCount++;
            int polls;
            // Base polls by retryCount: 1 gives 30, 2 to 3 give 10, 4 to 10 give 2, and above 10
            // gives 1. Example: the first call comes with waitCount 1, so 30 is tripled to 90
            // polls of 10 ms, at most 900 ms.
            if(retryCount < 2)
                polls = 30;
            else
            if(retryCount < 4)
                polls = 10;
            else
            if(retryCount > 10)
                polls = 1;
            else
                polls = 2;
            if(waitCount < 2)
            {
                polls *= 3;
                if(polls > 100)
                    polls = 100;
            } else
            if(waitCount > 10)
                polls /= 2;
            if(polls < 1)
                polls = 1;
            // Returns true as soon as the tunnel is ready. Returns false early once pendingQueue
            // holds more than 50 packets beyond the current batch size.
            for(int j = 0; j < polls; j++)
            {
                sleep(10L);
                if(tunnelState.isReady())
                    return true;
                if(pendingQueue.size() > 50 + currentBatch.size())
                    return false;
            }
            return false;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    public void run()
    {
        try
        {
            NetworkInit.init();
            setName("tunnelsender");
            // step is a progress marker that only appears in the exception log.
            int step = 1;
            running = true;
            SendTarget target = null;
            int type = 15;
            // Drawn once per thread. Audio batches are held back only while the queued bytes stay
            // below this value.
            int cacheLimit = client.random(800, 1300);
            int priority = 0;
            int audioSends = 0;
            int paddingInterval = client.random(1, 300);
            // random padding packet sent now and then among audio packets
            byte padding[] = new byte[bufferSize + extraBufferSize];
            // Only the first 1500 of 3200 bytes get random values, and padding sends use lengths
            // from random(1, 1450), so they read only those bytes.
            for(int k1 = 0; k1 < 1500; k1++)
                padding[k1] = (byte)client.random.nextInt();

            padding[0] = 2;
            padding[1] = 31;
            padding[2] = 67;
            padding[3] = 81;
            padding[4] = 70;
            while(!finished)
            {
                try
                {
                    // finished ends the outer loop. If packets are still pending, the pass skips
                    // the send block, because stopRequested is true, and reaches the break below.
                    if(stopRequested)
                    {
                        finished = true;
                        if(pendingQueue.isEmpty())
                            break;
                    }
                    step = 2;
                    // priority is the one last applied (1 high, 2 normal, 3 low), so each apply call
                    // runs only on a change.
                    if(priority != 1 && client.isPriorityHigh())
                    {
                        priority = 1;
                        client.applyHighPriority("ts1");
                    } else
                    if(priority != 3 && client.isPriorityLow())
                    {
                        priority = 3;
                        client.applyLowPriority("ts2");
                    } else
                    if(priority != 2 && !client.isPriorityHigh() && !client.isPriorityLow())
                    {
                        priority = 2;
                        client.applyNormalPriority("ts3");
                    }
                    if(!stopRequested)
                    {
                        boolean allAudio;
                        synchronized(pendingQueue)
                        {
                            step = 6;
                            // A batch held back on the last pass is still in currentBatch.
                            while(pendingQueue.isEmpty() && currentBatch.isEmpty() && !stopRequested)
                                pendingQueue.wait();
                            step = 2501;
                            // allAudio stays true only if every packet in the batch is type 5.
                            allAudio = true;
                            for(int k2 = 0; k2 < pendingQueue.size(); k2++)
                            {
                                Packet packet = pendingQueue.get(k2);
                                if(packet.type != 5)
                                    allAudio = false;
                                currentBatch.add(packet);
                            }

                            step = 2502;
                            // Clearing under the same lock as the copy means no packet can be
                            // added between the copy and the clear and then lost.
                            pendingQueue.clear();
                        }
                        step = 2503;
                        // The thread waits only when the tunnel is not ready, the batch has fewer
                        // than 30 packets and fewer than 50 waits have been made. Otherwise
                        // waitCount is halved, for example 8, then 4, then 2. The batch is sent
                        // afterwards whether or not the tunnel became ready.
                        if(waitCount < 50 && !tunnelState.isReady() && currentBatch.size() < 30)
                        {
                            step = 2504;
                            if(client.logLevel >= 6)
                                client.logLine(6, "WARNING, waiting for tunnel send state");
                            waitCount++;
                            waitForTunnel();
                        } else
                        if(waitCount > 0)
                            waitCount /= 2;
                        step = 2505;
                        // Holds back when load is at or above the threshold, the new packets are
                        // all type 5, the last send ended 0 to 9 units ago, and queued bytes are
                        // below cacheLimit. The batch stays in currentBatch and the next pass
                        // appends to it. If no new packets arrived, allAudio stays true.
                        if(client.currentLoad() >= client.loadThreshold && allAudio && lastSendTime != 0L
                                && MediaEngine.now() - lastSendTime < 10L
                                && MediaEngine.now() - lastSendTime >= 0L && queuedSize() < cacheLimit)
                        {
                            step = 2506;
                            if(client.logLevel >= 9)
                                client.logLine(9, "EVENT, kkkkkk caching on send " + MediaEngine.intToStr(queuedSize()));
                            MediaEngine.sleepMs(5L);
                            continue;
                        }
                        step = 7;
                        // Counts the bytes gathered in sendBuffer for the current batch.
                        int batchLength = 0;
                        for(int k1 = 0; k1 < currentBatch.size(); k1++)
                        {
                            step = 8;
                            Packet packet = currentBatch.get(k1);
                            if(packet == null)
                            {
                                step = 9;
                                if(client.logLevel >= 4)
                                    client.logLine(4, "WARNING, sender buff null");
                            } else
                            {
                                // flush when target or type changes or the packet would not fit
                                if(batchLength > 0 && (target != packet.target || type != packet.type
                                        || tunnelState.transportType < 2 && packet.length + batchLength + 8 > client.maxPacketSize
                                        || tunnelState.transportType >= 2 && packet.length + batchLength + 12 > bufferSize))
                                {
                                    // The copy is taken before the send because the send encodes
                                    // sendBuffer in place, so the duplicate starts from the raw
                                    // bytes. Fit example for transportType 2 and up: 1000 batched
                                    // bytes plus a 1200-byte packet plus 12 is 2212, above 2176,
                                    // so the batch is flushed first.
                                    if(client.forcedDuplicates > 0 && type == 5)
                                        System.arraycopy(sendBuffer, 0, fallbackBuffer, 0, batchLength);
                                    sendTimed(target, type, sendBuffer, batchLength);
                                    MediaEngine.bytesSent += batchLength;
                                    if(type != 5 && type != 6)
                                        isAudio = false;
                                    else
                                        isAudio = true;
                                    if(client.forcedDuplicates > 0 && type == 5)
                                        sendTimed(target, type, fallbackBuffer, batchLength);
                                    batchLength = 0;
                                }
                                // target and type carry over between passes. They start as null
                                // and 15, so the first packet never matches them, but batchLength
                                // is 0 at that point, so nothing is flushed.
                                target = packet.target;
                                type = packet.type;
                                // The two joining bytes are keyed on k1, not on batchLength, so a
                                // batch started after a mid-list flush also begins with them.
                                if(k1 > 0)
                                {
                                    sendBuffer[batchLength] = 2;
                                    batchLength++;
                                    sendBuffer[batchLength] = 30;
                                    batchLength++;
                                }
                                System.arraycopy(packet.data, 0, sendBuffer, batchLength, packet.length);
                                batchLength += packet.length;
                                // the batch goes out as one send once its last packet is in
                                if(batchLength > 0 && k1 == currentBatch.size() - 1)
                                {
                                    if(client.forcedDuplicates > 0 && type == 5)
                                        System.arraycopy(sendBuffer, 0, fallbackBuffer, 0, batchLength);
                                    sendTimed(target, type, sendBuffer, batchLength);
                                    MediaEngine.bytesSent += batchLength;
                                    if(type != 5 && type != 6)
                                        isAudio = false;
                                    else
                                        isAudio = true;
                                    if(client.forcedDuplicates > 0 && type == 5)
                                        sendTimed(target, type, fallbackBuffer, batchLength);
                                    // After every paddingInterval-th send of a type 5 batch, a type
                                    // 15 packet of random length is sent from a copy of padding,
                                    // since a send encodes in place. paddingInterval is redrawn from
                                    // 1 to 300 each time.
                                    if(type == 5 && ++audioSends == paddingInterval)
                                    {
                                        audioSends = 0;
                                        paddingInterval = client.random(1, 300);
                                        sendTimed(target, 15, padding.clone(), client.random(1, 1450));
                                    }
                                }
                            }
                        }
                        // Cleared only after every packet has been sent. On an exception, the
                        // catch clears it through resetQueues.
                        currentBatch.clear();
                        step = 16;
                        continue;
                    }
                }
                catch(Throwable throwable1)
                {
                    // step identifies the stage that threw. The 20 ms pause keeps a repeating
                    // failure from spinning unless the thread is stopping.
                    client.logException(3, "tsenderthread " + MediaEngine.intToStr(step), throwable1);
                    if(!stopRequested)
                        MediaEngine.sleepMs(20L);
                    resetQueues();
                    continue;
                }
                // Reached only when stopRequested made the pass skip the send block.
                break;
            }
            shutdown();
        }
        catch(Throwable throwable)
        {
            // Errors outside the per-pass handler, such as from NetworkInit.init, go to
            // MediaEngine.fatal instead of being retried.
            MediaEngine.fatal("FATALCATCH: jhfsd56gf");
        }
        // Cleared after the loop ends, including after a fatal error.
        running = false;
    }
}
