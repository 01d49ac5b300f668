package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Sender thread: drains pendingQueue in batches and sends each packet through tunnelState. It
 * sleeps on the pendingQueue monitor while the queue is empty.
 */
public class SenderThread extends Thread
{

    public List<Packet> pendingQueue;
    public List<Packet> currentBatch;
    boolean stopRequested;
    boolean finished;
    MediaEngine client;
    SignalingClient socket;
    TunnelState tunnelState;
    long lastSendTime;
    int bufferSize;
    int extraBufferSize;
    boolean running;
    byte sendBuffer[];
    byte fallbackBuffer[];
    byte headerBuffer[];
    int waitCount;
    int retryCount;
    boolean isAudio;

    public SenderThread(MediaEngine mediaengine)
    {
        pendingQueue = null;
        currentBatch = null;
        stopRequested = false;
        finished = false;
        client = null;
        socket = null;
        tunnelState = null;
        lastSendTime = 0L;
        bufferSize = 2176;
        extraBufferSize = 1024;
        running = false;
        // sendBuffer and fallbackBuffer hold 2176 + 3 * 1024 = 5248 bytes, and headerBuffer holds
        // 3200.
        sendBuffer = new byte[bufferSize + extraBufferSize * 3];
        fallbackBuffer = new byte[bufferSize + extraBufferSize * 3];
        headerBuffer = new byte[bufferSize + extraBufferSize];
        waitCount = 0;
        retryCount = 0;
        isAudio = false;
        client = mediaengine;
        // mediaengine must be non-null, since its signaling client and tunnel state are read here.
        socket = client.signalingClient;
        tunnelState = client.tunnelState;
        // Both lists are synchronized, but run and enqueue also lock pendingQueue to pair wait
        // with notifyAll.
        pendingQueue = Collections.synchronizedList(new LinkedList<Packet>());
        currentBatch = Collections.synchronizedList(new LinkedList<Packet>());
    }

    public void shutdown()
    {
        try
        {
            stopRequested = true;
            wakeWaiters();
        }
        catch(Throwable throwable) { }
    }

    public void wakeWaiters()
    {
        try
        {
            if(pendingQueue != null)
                synchronized(pendingQueue){
                    pendingQueue.notifyAll();
                }
        }
        catch(Throwable throwable) { }
    }

    /**
     * lastSendTime is set both before and after the send, so run's 10 ms check counts from when
     * the last send ended.
     */
    boolean sendTimed(SendTarget sendtarget, int i, byte abyte0[], int j)
    {
        lastSendTime = MediaEngine.currentTime();
        boolean flag = sendPacket(sendtarget, i, abyte0, j);
        if(client.traceLevel > 3)
        {
            // The logged time is divided by 1000, so a send of 800 to 999 ms is reported as 0 sec.
            if(MediaEngine.currentTime() - lastSendTime > 800L)
            {
                client.log(4, "WARNING, sender send took " + MediaEngine.formatLong((MediaEngine.currentTime() - lastSendTime) / 1000L) + " sec for " + MediaEngine.formatInt(j) + " bytes");
            }
        }
        lastSendTime = MediaEngine.currentTime();
        return flag;
    }

    boolean sendPacket(SendTarget sendtarget, int i, byte abyte0[], int j)
    {
        boolean flag1 = false;
        try
        {
            if(abyte0 == null)
                return false;
            // occasionally send short audio packets twice for redundancy
            if(client.forcedDuplicates < 1 && tunnelState.stability >= 100 && client.duplicateBlock < 1 && i == 5 && j > 20 && j < 611
                    && tunnelState.transportType <= 5 && tunnelState.redundancyLevel > 0 && client.elapsedTime() > 900
                    && (client.randomBetween(0, 100) > 92 || tunnelState.redundancyLevel > 1 && client.randomBetween(0, 100) > 83))
            {
                // The copy is taken before abyte0 is encoded, so both encodings start from the
                // same raw bytes.
                System.arraycopy(abyte0, 0, fallbackBuffer, 0, j);
                int l = tunnelState.encode(fallbackBuffer, j, 0);
                int k = tunnelState.encode(abyte0, j, 0);
                if(k < 1)
                    return false;
                flag1 = tunnelState.send(sendtarget, i, abyte0, k);
                // The duplicate goes out only if the first send succeeded and its encoding is
                // non-empty.
                if(flag1 && l > 0)
                    tunnelState.send(sendtarget, i, fallbackBuffer, l);
                return flag1;
            }
            int l = tunnelState.encode(abyte0, j, 0);
            if(l >= 1)
                return tunnelState.send(sendtarget, i, abyte0, l);
            return false;
        }
        catch(Throwable throwable)
        {
            client.logThrowable(2, "senderSend", throwable);
            // If something throws after the first send, its result is still returned.
            return flag1;
        }
    }

    public boolean enqueue(Packet packet)
    {
        if(pendingQueue == null)
            return false;
        // isAudio records whether the most recently queued packet was type 5 or 6.
        if(packet.type != 5 && packet.type != 6)
            isAudio = false;
        else
            isAudio = true;
        synchronized(pendingQueue){
            pendingQueue.add(packet);
            // This wakes the wait in run.
            pendingQueue.notifyAll();
        }
        return true;
    }

    void resetQueues()
    {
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

    int queuedSize()
    {
        int i = 0;
        try
        {
            if(!currentBatch.isEmpty())
            {
                int j = currentBatch.size();
                for(int k = 0; k < j; k++)
                    i += currentBatch.get(k).length;
            }
            if(!pendingQueue.isEmpty())
            {
                int j = pendingQueue.size();
                for(int k = 0; k < j; k++)
                    i += pendingQueue.get(k).length;
            }
        }
        catch(Throwable throwable)
        {
            client.logException(3, "Sender.GetCacheSize", throwable);
        }
        return i;
    }

    boolean waitForTunnel()
    {
        try
        {
            retryCount++;
            int i;
            // The poll count falls as retries grow: 30 on the first call, 10 on the next two, 2 up
            // to the tenth, then 1.
            if(retryCount < 2)
                i = 30;
            else
            if(retryCount < 4)
                i = 10;
            else
            if(retryCount > 10)
                i = 1;
            else
                i = 2;
            // Example: on the first call with waitCount 1, the count is 30 * 3 = 90 polls of 10
            // ms, about 0.9 s. With waitCount above 10, a count of 1 halves to 0 and is raised
            // back to 1.
            if(waitCount < 2)
            {
                i *= 3;
                if(i > 100)
                    i = 100;
            } else
            if(waitCount > 10)
                i /= 2;
            if(i < 1)
                i = 1;
            for(int j = 0; j < i; j++)
            {
                sleep(10L);
                if(tunnelState.isReady())
                    return true;
                // Stop waiting once more than 50 packets beyond the current batch size have piled
                // up.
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
            // i is a progress marker that only appears in the exception log.
            int i = 1;
            running = true;
            SendTarget sendtarget = null;
            int k = 15;
            int cacheLimit = client.randomBetween(800, 1300);
            int l = 0;
            int i1 = 0;
            int j1 = client.randomBetween(1, 300);
            // random padding packet sent now and then among audio packets
            byte abyte0[] = new byte[bufferSize + extraBufferSize];
            for(int k1 = 0; k1 < 1500; k1++)
                abyte0[k1] = (byte)client.random.nextInt();

            // The first five bytes are overwritten with fixed values.
            abyte0[0] = 2;
            abyte0[1] = 31;
            abyte0[2] = 67;
            abyte0[3] = 81;
            abyte0[4] = 70;
            while(!finished)
            {
                try
                {
                    // Once stop is requested, this pass ends the loop whether or not packets
                    // remain, because the send block below is skipped.
                    if(stopRequested)
                    {
                        finished = true;
                        if(pendingQueue.isEmpty())
                            break;
                    }
                    i = 2;
                    // l holds the priority last applied (1 high, 2 normal, 3 low), so each apply
                    // call runs only on a change.
                    if(l != 1 && client.isPriorityHigh())
                    {
                        l = 1;
                        client.applyHighPriority("ts1");
                    } else
                    if(l != 3 && client.isPriorityLow())
                    {
                        l = 3;
                        client.applyLowPriority("ts2");
                    } else
                    if(l != 2 && !client.isPriorityHigh() && !client.isPriorityLow())
                    {
                        l = 2;
                        client.applyNormalPriority("ts3");
                    }
                    if(!stopRequested)
                    {
                        boolean flag4;
                        synchronized(pendingQueue)
                        {
                            i = 6;
                            // A batch held back on the last pass is still in currentBatch.
                            while(pendingQueue.isEmpty() && currentBatch.isEmpty() && !stopRequested)
                                pendingQueue.wait();
                            i = 2501;
                            // flag4 stays true only if every packet in the batch is type 5.
                            flag4 = true;
                            for(int k2 = 0; k2 < pendingQueue.size(); k2++)
                            {
                                Packet packet = pendingQueue.get(k2);
                                if(packet.type != 5)
                                    flag4 = false;
                                currentBatch.add(packet);
                            }

                            i = 2502;
                            pendingQueue.clear();
                        }
                        i = 2503;
                        // Wait for the tunnel only for small batches and at most 50 times in a
                        // row. The result is ignored and sending goes ahead. waitCount halves back
                        // down once the tunnel is ready.
                        if(waitCount < 50 && !tunnelState.isReady() && currentBatch.size() < 30)
                        {
                            i = 2504;
                            if(client.logLevel >= 6)
                                client.log(6, "WARNING, waiting for tunnel send state");
                            waitCount++;
                            waitForTunnel();
                        } else
                        if(waitCount > 0)
                            waitCount /= 2;
                        i = 2505;
                        // Under high load, a batch of only type 5 packets sent within 10 ms of the
                        // last send is not sent on this pass while fewer than cacheLimit bytes are
                        // queued. cacheLimit is picked once, between 800 and 1300.
                        if(client.currentLoad() >= client.loadThreshold && flag4 && lastSendTime != 0L
                                && MediaEngine.currentTime() - lastSendTime < 10L
                                && MediaEngine.currentTime() - lastSendTime >= 0L && queuedSize() < cacheLimit)
                        {
                            i = 2506;
                            if(client.logLevel >= 9)
                                client.log(9, "EVENT, kkkkkk caching on send " + MediaEngine.formatInt(queuedSize()));
                            client.delay(5L);
                            continue;
                        }
                        i = 7;
                        int j = 0;
                        for(int k1 = 0; k1 < currentBatch.size(); k1++)
                        {
                            i = 8;
                            Packet packet = currentBatch.get(k1);
                            if(packet == null)
                            {
                                i = 9;
                                if(client.logLevel >= 4)
                                    client.log(4, "WARNING, sender buff null");
                            } else
                            {
                                // flush when target or type changes or the packet would not fit
                                if(j > 0 && (sendtarget != packet.target || k != packet.type
                                        || tunnelState.transportType < 2 && packet.length + j + 8 > client.maxPacketSize
                                        || tunnelState.transportType >= 2 && packet.length + j + 12 > bufferSize))
                                {
                                    if(client.forcedDuplicates > 0 && k == 5)
                                        System.arraycopy(sendBuffer, 0, fallbackBuffer, 0, j);
                                    sendTimed(sendtarget, k, sendBuffer, j);
                                    MediaEngine.bytesSent += j;
                                    if(k != 5 && k != 6)
                                        isAudio = false;
                                    else
                                        isAudio = true;
                                    if(client.forcedDuplicates > 0 && k == 5)
                                        sendTimed(sendtarget, k, fallbackBuffer, j);
                                    j = 0;
                                }
                                sendtarget = packet.target;
                                k = packet.type;
                                // Every packet except the batch's first is preceded by the two
                                // bytes 2 and 30, even after a flush.
                                if(k1 > 0)
                                {
                                    sendBuffer[j] = 2;
                                    j++;
                                    sendBuffer[j] = 30;
                                    j++;
                                }
                                System.arraycopy(packet.data, 0, sendBuffer, j, packet.length);
                                j += packet.length;
                                // the batch goes out as one send once its last packet is in
                                if(j > 0 && k1 == currentBatch.size() - 1)
                                {
                                    if(client.forcedDuplicates > 0 && k == 5)
                                        System.arraycopy(sendBuffer, 0, fallbackBuffer, 0, j);
                                    sendTimed(sendtarget, k, sendBuffer, j);
                                    MediaEngine.bytesSent += j;
                                    if(k != 5 && k != 6)
                                        isAudio = false;
                                    else
                                        isAudio = true;
                                    if(client.forcedDuplicates > 0 && k == 5)
                                        sendTimed(sendtarget, k, fallbackBuffer, j);
                                    // After every j1-th send of a type 5 batch, a type 15 packet
                                    // of random length is sent from a copy of abyte0, since a send
                                    // encodes in place. j1 is redrawn from 1 to 300 each time.
                                    if(k == 5 && ++i1 == j1)
                                    {
                                        i1 = 0;
                                        j1 = client.randomBetween(1, 300);
                                        sendTimed(sendtarget, 15, abyte0.clone(), client.randomBetween(1, 1450));
                                    }
                                }
                            }
                        }
                        currentBatch.clear();
                        i = 16;
                        continue;
                    }
                }
                catch(Throwable throwable1)
                {
                    client.logException(3, "tsenderthread " + MediaEngine.formatInt(i), throwable1);
                    // The pause is skipped when stopping, so shutdown is not delayed. The queues
                    // are reset either way.
                    if(!stopRequested)
                        MediaEngine.pause(20L);
                    resetQueues();
                    continue;
                }
                break;
            }
            shutdown();
        }
        catch(Throwable throwable)
        {
            MediaEngine.logFatal("FATALCATCH: jhfsd56gf");
        }
        // running goes false only here, after the loop and shutdown have finished.
        running = false;
    }
}
