/*
 * Runs as a thread that accepts TCP connections on one port and hands each to a pooled
 * TCPClientNIOSocketAdvanNetLibX handler. The pool starts with initialClients handlers and grows
 * up to maxClients. At capacity, run closes the server socket and waits on this object until
 * clientReleased or shutdown calls notify. It then reopens the socket. sendRead, sendEvent, send
 * and flushBuffers push data to every connected handler. They keep per-handler counters in arrays
 * indexed by the handler's position in clients.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.util.MathUtil;
import com.welmevio.util.csv.CSVExporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AdvanNetLibNIOSocketListener extends Thread{

    private static final ClassLog log=ClassLog.getClassLog("[SOCKET]");

    // TTL period to send beacon frames
    private static final long TTL_PERIOD=TimeUnit.MILLISECONDS.toNanos(ConfigurationHelper.getGlobal().getLongX(
        "com.welmevio.advannetlib.TTLPeriod","com.welmevio.advannetlib.TTLPeriod",5000L));
    
    private boolean shutdown;
    private ServerSocketChannel serverSocket=null;
    private int port;
    private List<TCPClientNIOSocketAdvanNetLibX> clients=new ArrayList<TCPClientNIOSocketAdvanNetLibX>();
    
    /**
     * Per-handler counters, each maxClients long, indexed by the handler's position in clients.
     */
    private long[] lastMsgSent;    
    private long[] outReads;
    private long outReadsBeaconsTotal=0;
    private long[] outEventOneClient;

    /**
     * Incremented in serveClient and decremented in clientReleased, both under this object's lock.
     * run compares it with maxClients to decide whether to stop accepting.
     */
    private int currentClients;
    private int initialClients;
    private int maxClients;
    private int totalClientsServed;
    /**
     * Passed to ClassFactoryManager to build each handler instance.
     */
    private Map clientThread;
    private String ID;
    
    /**
     * The initial handlers are created idle, so currentClients starts at 0 whatever initialClients
     * is.
     */
    public AdvanNetLibNIOSocketListener(String ID,int port,int initialClients,int maxClients,Map clientThread){
        super("welmevio.AdvanNetLibServer."+ID);
        this.ID=ID;
        this.port=port;
        this.initialClients=initialClients;
        this.maxClients=maxClients;
        this.clientThread=clientThread;
        
        // Initial number of client handlers
        for(int i=0;i<initialClients;i++){
            createClientDispatcher();
        }
        currentClients=0;
        
        outReads=new long[maxClients];
        outEventOneClient=new long[maxClients];
        lastMsgSent=new long[maxClients];
    }

    /**
     * The handler gets this listener as its parent, which lets it call clientReleased when its
     * connection ends.
     */
    private TCPClientNIOSocketAdvanNetLibX createClientDispatcher(){
        TCPClientNIOSocketAdvanNetLibX client=
            (TCPClientNIOSocketAdvanNetLibX)ClassFactoryManager.getGlobal().getInstance(clientThread);
        client.setParent(this);

        // Add the client to the set
        clients.add(client);
        
        return client;
    }
    
    /**
     * Closing the server socket makes a blocked accept in run fail. The notify wakes run if it is
     * waiting at capacity. Both paths then see shutdown and leave the loop.
     */
    public void shutdown(){
        shutdown=true;
        if(serverSocket!=null){
            try{
                serverSocket.close();
            }catch(IOException e){
                log.error(ID,e);
            }
        }
        synchronized(this){
            notify();
        }
    }
    
    @Override
    public void run(){
        // Create and bind the server socket endpoint                
        try{
            // Blocking mode, so accept waits for a client. Accepted channels are switched to
            // non-blocking in serveClient.
            serverSocket=ServerSocketChannel.open();
            serverSocket.configureBlocking(true);
            serverSocket.socket().bind(new InetSocketAddress(port));
        }catch(IOException e1){
            log.error(ID,e1);
            if(serverSocket!=null){
                try{
                    serverSocket.close();
                }catch(IOException e2){
                    log.error(ID,e2);
                }
            }
        }

        try{
            while(!shutdown){
                // At capacity the server socket is closed, so new connections are refused rather
                // than left queued. The condition is checked again under the lock so that a notify
                // sent between the checks is not missed.
                while(currentClients>=maxClients&&!shutdown){
                    try{
                        serverSocket.close();
                    }catch(IOException e1){
                        log.error(ID,e1);
                    }
                    synchronized(this){
                        try{
                            if(currentClients>=maxClients&&!shutdown){
                                wait();
                            }
                        }catch(InterruptedException e){
                            log.warn("["+ID+"] Interrupted exception caught. Exiting...");
                            return;
                        }
                    }
                }

                if(shutdown){
                    break;
                }
                
                // Reopens the socket after a capacity close or a failed bind. If this fails, the
                // socket is closed and run sleeps 10 s. The accept below then fails on the closed
                // channel, and the loop tries again.
                if(serverSocket.socket().isClosed()){
                    try{                    
                        serverSocket=ServerSocketChannel.open();
                        serverSocket.configureBlocking(true);
                        serverSocket.socket().bind(new InetSocketAddress(port));
                    }catch(IOException e){
                        log.error("["+ID+"]",e);
                        try{
                            serverSocket.close();
                        }catch(IOException e2){
                            log.error("["+ID+"]",e2);
                        }
                        try{
                            Thread.sleep(10000);
                        }catch(InterruptedException e1){
                            break;
                        }
                    }
                }
                
                SocketChannel socketFromClient=null;
                try{
                    log.info("["+ID+"] Listening for incoming TCP "+port+" clients.");
                    socketFromClient=serverSocket.accept();
                }catch(IOException e){
                    // A closed channel is the expected result of shutdown or a capacity close, so
                    // it is logged as a stop, not as an error.
                    if(e instanceof ClosedChannelException||"socket closed".equalsIgnoreCase(e.getMessage())){
                        log.info("["+ID+"] Stopping AdvanNetLib server socket...");
                    }else{
                        log.error("["+ID+"]",e);
                    }
                }
                
                if(shutdown){
                    break;
                }
                
                // Nothing accepted, try again
                if(socketFromClient==null){
                    continue;
                }
                
                boolean served=false;
                
                // Look for not used clients
                TCPClientNIOSocketAdvanNetLibX client;

                // The first handler that is not connected is reused, and its counters are reset.
                // The loop stops at that handler even if serving it fails.
                int i=0;
                for(int n=clients.size();i<n;i++){
                    client=clients.get(i);
                    if(!client.isConnected()){
                        try{
                            outReads[i]=0;
                            outEventOneClient[i]=0;
                            
                            serveClient(client,socketFromClient,i);
                            served=true;
                        }catch(IOException e){
                            log.error("["+ID+"] Unable to serve client",e);
                        }
                        break;
                    }
                }

                // A new handler is created only when none is free and the pool is below
                // maxClients. It is the last in clients, so its index is size()-1.
                if(!served&&clients.size()<maxClients){
                    // Create a new client and serve it
                    client=createClientDispatcher();
                    try{
                        serveClient(client,socketFromClient,clients.size()-1);
                        served=true;
                    }catch(IOException e){
                        log.error("["+ID+"] Unable to serve client",e);
                    }
                }
                // A connection no handler took is closed at once, so the remote end sees the
                // refusal.
                if(!served){
                    try{
                        socketFromClient.close();
                    }catch(IOException e1){
                        log.error("["+ID+"]",e1);
                    }
                }
                
                log.info("["+ID+"] Active clients: " + currentClients);
            }
        }catch(OutOfMemoryError e){
            log.error("["+ID+"] ", e);
            
            // Force an exit
            System.exit(45);
        }
    }
    

    /**
     * Only run calls this, so totalClientsServed is written only from the listener thread.
     * currentClients is changed under the lock because clientReleased also changes it.
     */
    private void serveClient(TCPClientNIOSocketAdvanNetLibX client,SocketChannel clientSocket,int clientIndex)
        throws IOException{
        clientSocket.configureBlocking(false);
        client.serveClient(clientSocket);
        log.info("Client[" + client.getClientAddress() + "]("+clientIndex+") Accepted remote connection.");
        synchronized(this){
            currentClients++;
        }
        totalClientsServed++;
    }
 
    /**
     * Counts handlers that report a connection, not currentClients, so the two can differ while a
     * release is still being processed.
     */
    public int getOpenConnections(){
        int counter=0;
        for(int i=0,n=clients.size();i<n;i++){
            TCPClientNIOSocketAdvanNetLibX client=clients.get(i);
            if(client.isConnected()){
                counter++;
            }
        }
        return counter;
    }
    
    public String getInfo(){
        StringBuffer sb=new StringBuffer();
        sb.append("Total clients served: ").append(totalClientsServed).append(StringUtil.NEW_LINE);
        for(TCPClientNIOSocketAdvanNetLibX client:clients){
            if(client.isConnected()){
                sb.append(client.getStatsInfo()).append(StringUtil.NEW_LINE);
            }
        }
        return sb.toString();
    }
    
    /**
     * Collects the remote address of each handler whose socket channel is not null.
     */
    public List<InetAddress> getRemoteAddresses(){
        // Nothing...
        if(getOpenConnections()==0){
            return Collections.EMPTY_LIST;
        }
        
        List<InetAddress> l=new ArrayList<InetAddress>();
        for(TCPClientNIOSocketAdvanNetLibX client:clients){
            if(client.getClientSocket()!=null){
                l.add(client.getClientSocket().socket().getInetAddress());
            }
        }
        
        return l;
    }
    
    /**
     * Shuts every handler down, waits 200 ms, then replaces the pool with initialClients fresh
     * handlers and sets currentClients to 0.
     */
    public void clearConnections(){
        for(TCPClientNIOSocketAdvanNetLibX client:clients){
            try{
                client.shutdown();
            }catch(Exception e){
                e.printStackTrace();
            }            
        }
        
        try{
            Thread.sleep(200);
        }catch(InterruptedException e){
            e.printStackTrace();
        }        
        clients.clear();
        
        currentClients=0;
        
        // Initial number of client handlers
        for(int i=0;i<initialClients;i++){
            createClientDispatcher();
        }
    }
    
    /**
     * Called by a handler when its connection ends. The notify wakes run if it is waiting at
     * capacity. The handler's counters are logged and then zeroed, but only when it is still in
     * clients; getClientIndex returns -1 otherwise.
     */
    public synchronized void clientReleased(TCPClientNIOSocketAdvanNetLibX client){
        currentClients--;
        
        // Notify listener in case connections were full
        synchronized(this){
            notify();
        }
        
        int clientIndex=getClientIndex(client);
        log.info("["+ID+"] Client[" + client.getClientAddress() + "]("+clientIndex+") released. Current clients: " + currentClients);
        
        if(clientIndex>=0){
            log.info("[STATS][" + ID + "]  Client[" + client.getClientAddress() +"]("+ clientIndex + ")"+
                ". Outgoing reads: " + outReads[clientIndex] + 
                ". Outgoing events: " + outEventOneClient[clientIndex]);
         
            // And clean stats
            outReads[clientIndex]=0;
            outEventOneClient[clientIndex]=0;
        }
    }

    private int getClientIndex(TCPClientNIOSocketAdvanNetLibX client){
        for(int i=0,n=clients.size();i<n;i++){
            if(clients.get(i).equals(client)){
                return i;
            }                    
        }
        return -1;
    }
    
    public int getCurrentClients(){
        return currentClients;
    }
    
    public int getClientsNo(){
        return clients.size();
    } 
    

    /**
     * The same buffer goes to every connected handler. From the second send on, it is rewound so
     * that each handler reads from the start. When sendReadData is false, only handlers that have
     * been idle longer than TTL_PERIOD get the buffer, as a beacon.
     */
    public void sendRead(ByteBuffer buffer,long now,boolean sendReadData){                
        boolean rewind=false;
        boolean overloaded=false;
        for(int i=0,n=clients.size();i<n;i++){
            TCPClientNIOSocketAdvanNetLibX client=clients.get(i);
            if(client.isConnected()){
                // Send the data, or just a beacon once the TTL period has elapsed
                if(sendReadData||(now -lastMsgSent[i])>TTL_PERIOD){
                    if(rewind){
                        buffer.rewind();
                    }
                    
                    // Panic situation. Entering degraded QoS
                    if(!client.process(buffer)){
                        overloaded=true;
                        AdvanNetManager.getGlobal().getTagDataEngine().overload(true);
                    }else if(!overloaded){
                        AdvanNetManager.getGlobal().getTagDataEngine().overload(false);
                    }
                    rewind=true;

                    // Any send, data or beacon, restarts this handler's TTL wait.
                    lastMsgSent[i]=now;
                    if(sendReadData){
                        outReads[i]++;
                    }else{
                        outReadsBeaconsTotal++;
                    }                    
                }
            }
        }        
    }

    /**
     * Asks each connected handler to write whatever its overflow buffer still holds.
     */
    public void flushBuffers(){
        for(int i=0,n=clients.size();i<n;i++){
            TCPClientNIOSocketAdvanNetLibX client=clients.get(i);
            if(client.isConnected()){
                client.processOverflowBuffer();
            }
        }        
    }
    
    /**
     * The buffer is rewound after each handler, so every handler gets the whole frame and the
     * buffer is left rewound. An event also restarts the handler's TTL wait, which delays its next
     * beacon.
     */
    public void sendEvent(ByteBuffer buffer,long now){                
        for(int i=0,n=clients.size();i<n;i++){
            TCPClientNIOSocketAdvanNetLibX client=clients.get(i);
            if(client.isConnected()){
                client.process(buffer);
                buffer.rewind();
                
                outEventOneClient[i]++;
                lastMsgSent[i]=now;
            }
        }        
    }
    
    /**
     * Gives the same exporter to every connected handler in turn.
     */
    public void send(CSVExporter exporter){                
        for(int i=0,n=clients.size();i<n;i++){
            TCPClientNIOSocketAdvanNetLibX client=clients.get(i);
            if(client.isConnected()){
                client.process(exporter);
            }
        }        
    }
        
    /**
     * Sums the per-handler counters and logs them, together with the beacon total, which is not
     * kept per handler.
     */
    public void printStats(){
        long outReadsTotal=0;
        for(int i=0;i<outReads.length;i++){
            outReadsTotal+=outReads[i];
        }
        
        long outEventTotal=0;
        for(int i=0;i<outEventOneClient.length;i++){
            outEventTotal+=outEventOneClient[i];
        }
        
        log.info("[STATS][" + ID + "]  Outgoing reads/client: " + Arrays.toString(outReads) + " (total: "+outReadsTotal+", beacons: "+outReadsBeaconsTotal+")"+
                ". Outgoing events/client : " + Arrays.toString(outEventOneClient)+" (total: "+outEventTotal+")");
    }
    
    /**
     * Calls System.nanoTime 100,000,000 times. It counts how often every bit of a fixed mask is
     * set and prints that fraction rounded to two decimals.
     */
    public static void main(String[] args){
        try{
            int total=100000000;
            int counter=0;
            for(int i=0;i<total;i++){
                if((System.nanoTime()&0x11100000l)==0x11100000l){
                    counter++;
                }
            }
            System.out.println("counter: " + MathUtil.roundTwoDecimals((double)counter/total));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
