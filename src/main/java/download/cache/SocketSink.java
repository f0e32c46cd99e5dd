/*
 * Adapts a Socket to OutputSink by writing through a BufferedOutputStream created on first use.
 * @SneakyThrows lets IOExceptions escape without being declared. The sink reports -1 for remaining
 * and lastIndex and never reports itself closed.
 */
package download.cache;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import lombok.SneakyThrows;

public class SocketSink implements OutputSink {
    private Socket socket;
    private OutputStream stream;

    public SocketSink(Socket socket) {
        this.socket = socket;
    }

    @SneakyThrows
    private OutputStream getStream(){
        // Written bytes stay in the buffer until flush is called.
        if(stream == null) {
            stream = new BufferedOutputStream(socket.getOutputStream());
        }
        return stream;
    }

    @Override
    @SneakyThrows
    public void flush() {
        getStream().flush();
    }

    @Override
    @SneakyThrows
    public void write(byte[] data, int offset, int length) {
        getStream().write(data, offset, length);
    }

    @Override
    public int remaining() {
        return -1;
    }

    @Override
    public int lastIndex() {
        return -1;
    }

    @Override
    public boolean isClosed() {
        return false;
    }
}
