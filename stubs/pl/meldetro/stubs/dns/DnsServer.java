package pl.meldetro.stubs.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Stand-in for a DNS server: answers UDP queries on 127.0.0.1 from the records it is given (same
 * name and type), and NXDOMAIN for a name that neither holds a record nor lies above one. Autodiscover asks it through the
 * setting autodiscoverDnsServer ("127.0.0.1:port").
 */
public class DnsServer {
    private final DatagramSocket socket;
    private final List<Record> records = new CopyOnWriteArrayList<Record>();

    public DnsServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "dns-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void add(Record record) {
        records.add(record);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.RA);
                answer.addRecord(question, Section.QUESTION);
                boolean known = false;
                for (Record record : records) {
                    if (record.getName().subdomain(question.getName())) {
                        known = true;
                        if (record.getName().equals(question.getName()) && record.getType() == question.getType()) {
                            answer.addRecord(record, Section.ANSWER);
                        }
                    }
                }
                if (!known) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = answer.toWire(512);
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a packet that is no DNS query: go on while the socket is open
            }
        }
    }
}
