/*
 * Runs a UDP receive loop that plays incoming audio frames. Whenever the socket sits idle, it
 * sends a keep-alive datagram and checks the PTT service's WebSocket. start() resolves the host,
 * opens a socket with a 20 second receive timeout, and launches run() on a new thread. State
 * shared with other code comes from PttState.INSTANCE, namely the talking flag and the service.
 * Closing the socket ends the loop at once; clearing running ends it after the next receive or
 * timeout.
 */
package com.dalvilia.apps.talk.network;

import android.media.AudioTrack;

import com.dalvilia.apps.talk.audio.AudioPlayer;
import com.dalvilia.apps.talk.messages.Audio;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.services.ptt.PttState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.java_websocket.framing.PingFrame;

public final class KeepAliveThread implements Runnable {
   
    private String host;
    public DatagramSocket socket = null;
    public AudioPlayer audioSession;
    public InetAddress serverAddress;
    public int port;
    public boolean running = false;
    public Thread thread;
    
    public KeepAliveThread(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    /**
     * Sends a 2-byte datagram unless the user is talking, then maintains the service's WebSocket.
     * All errors are caught, so a failure never reaches the receive loop.
     */
    private void sendKeepAlive() {
        if(!PttState.INSTANCE.talking) {
            byte[] buf = new byte[2];
            DatagramPacket packet = new DatagramPacket(buf, 2, serverAddress, port);
                        
            try {
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        try {
            if(PttState.INSTANCE.service != null) {
                PTTService service = PttState.INSTANCE.service;
                
                
                // connectTime is in epoch seconds, and 0 means unset. For example, connectTime
                // 1000 with a clock of 1061 gives 1000 < 1001, which forces a reconnect.
                if (service.connectTime != 0 && service.connectTime < (System.currentTimeMillis() / 1000L) - 60) {
                    try {
                        service.onConnected();
                        service.socketClient.connect();
                        service.onWebSocketDisconnect(service.socketClient);
                        // The return skips the ping only if the reconnect succeeded. If it threw,
                        // control falls through to the ping below.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                    
                }
                
                if (service.socketClient != null && service.socketClient.isOpen()) {
                    try {                        
                        final PingFrame pingFrame = new PingFrame();
                        service.socketClient.sendFrame(pingFrame);
                    } catch (Exception e) {
                    }
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    public boolean start() {
        try {
            serverAddress = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // Each 20 second idle period raises SocketTimeoutException in run(), and that sends
            // the next keep-alive.
            socket.setSoTimeout(20000);
            socket.setReceiveBufferSize(socket.getReceiveBufferSize() * 2);
            thread = new Thread(this);
            thread.start();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        
        // receive truncates any datagram longer than 28 bytes, and getLength reports how many
        // bytes were kept.
        byte[] msg = new byte[28];
        DatagramPacket packet = new DatagramPacket(msg, msg.length);
        running = true;
        
        // One keep-alive goes out before the first receive, so the server is contacted without
        // waiting for a timeout.
        sendKeepAlive();
        
        while(running) {
            try {
                socket.receive(packet);

                // Decode the received frame and hand it to playback
                AudioPlayer player = audioSession;
                Audio audio = new Audio(packet.getData(), packet.getLength());
                // The buffer holds one player frame. decode returns the number of samples it
                // produced, and that count bounds the echo canceller input and the track write.
                short[] decoded = new short[player.frameSize];
                int decodedSize = player.codec.decode(audio.getAudio(), decoded, audio.getSize());
                try {
                    // An echo canceller failure is logged and the frame still plays.
                    player.echoCanceller.farendBuffer(decoded, (short) decodedSize);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                player.track.write(decoded, 0, decodedSize);
                // A stopped track is restarted at full volume after the frame is queued, so
                // playback resumes on the first frame after stop().
                if (player.track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    player.volume = 1.0;
                    player.track.play();
                }
            } catch(SocketTimeoutException ex) {
                try {
                    // On idle, playback stops unless the user is talking, then a keep-alive is
                    // sent. Errors here are ignored and the loop continues.
                    if(!PttState.INSTANCE.talking)
                        audioSession.stop();
                    
                    sendKeepAlive();
                } catch (Exception ex1) {}
                    
            } catch(SocketException ex) {
                // The socket was closed or broken, so the loop ends.
                break;
            } catch(Exception ex) {
                // Other errors, such as a null audioSession, drop only the current frame. The loop
                // exits only when the socket is gone or closed.
                if(socket == null) {
                    break;
                }
                
                if(socket.isClosed()) {
                    break;
                }
            }
        }
        
        // Playback stops whenever the loop ends.
        audioSession.stop();
    }
}
