package com.company.eloserver.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the network printer, which can't be had here: a loopback TCP listener that keeps
 * the bytes of each connection as one job.
 */
public class StandInPrinter implements AutoCloseable {
    private final ServerSocket listener;
    private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    public StandInPrinter(String host, int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket connection = listener.accept(); InputStream in = connection.getInputStream()) {
                    jobs.add(in.readAllBytes());
                } catch (IOException e) {
                    // closed, or a connection dropped: wait for the next one
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The next job received, waiting up to the timeout; null when none comes. */
    public byte[] nextJob(int timeoutSeconds) throws InterruptedException {
        return jobs.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }
}
