/*
 * Frames binary messages over a pair of raw streams using WebSocket framing. send masks each
 * outgoing frame with a fresh random four-byte key, then writes the header, key and payload and
 * flushes once. receive reads frames until a complete binary message is assembled. receive answers
 * pings itself by calling send, and send is synchronized so that a pong cannot interleave its
 * bytes with a frame written on another thread. Both directions cap payloads at 65535 bytes, so
 * only the 7-bit and 16-bit length forms are ever produced or accepted.
 */
package ru.telretia.webveil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Минимальный WebSocket framing-кодек (RFC 6455): маскирование CLIENT→SERVER,
 * чтение с распаковкой, control-фреймы (ping/pong/close).
 */
public final class WebSocketCodec {

    private final InputStream in;
    private final OutputStream out;
    private final SecureRandom random = new SecureRandom();

    public WebSocketCodec(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Отправляет клиентский кадр (с маской, как требует RFC). */
    public synchronized void send(int opcode, byte[] payload, int length) throws IOException {
        // Only binary (2), close (8), ping (9) and pong (10) may be sent; text and continuation
        // frames are never produced.
        if ((opcode != 2) && (opcode != 8) && (opcode != 9) && (opcode != 10)) {
            throw new IOException("Недопустимый опкод");
        }
        // Control opcodes (8 and above) are limited to 125 bytes so their length fits the single
        // header byte; data frames are limited to the 16-bit extended length.
        if (length < 0 || length > 0xFFFF || length > payload.length
                || (opcode >= 8 && length > 125)) {
            throw new IOException("Размер кадра");
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);

        out.write(opcode | 0x80);  // FIN=1
        if (length < 126) {
            out.write(length | 0x80); // MASK=1
        } else {
            // For example, length 300 yields header bytes 0xFE, 0x01, 0x2C: the value 126 with the
            // mask bit set, then 300 big-endian.
            out.write(0xFE); // 126 | MASK
            out.write(length >>> 8);
            out.write(length);
        }
        out.write(mask);
        // For zero length the buffer is empty and the loop below writes nothing, so the frame is
        // just the header and mask.
        byte[] buf = new byte[Math.min(4096, length)];
        for (int sent = 0; sent < length;) {
            int chunk = Math.min(buf.length, length - sent);
            for (int i = 0; i < chunk; i++) {
                // The mask index uses the absolute payload offset, so masking stays continuous
                // across chunk boundaries; for example, offset 4097 uses mask[1].
                buf[i] = (byte) (payload[sent + i] ^ mask[(sent + i) & 3]);
            }
            out.write(buf, 0, chunk);
            sent += chunk;
        }
        out.flush();
    }

    /** Возвращает следующее двоичное сообщение, собирая его фрагменты до FIN. */
    public byte[] receive() throws IOException {
        // Stays null until a non-final binary frame starts a fragmented message, and only its
        // non-null state makes a continuation frame legal.
        ByteArrayOutputStream whole = null;
        while (true) {
            int b0 = readByte();
            int b1 = readByte();
            int opcode = b0 & 0x0F;
            boolean fin = (b0 & 0x80) != 0;
            // A set reserved bit or a masked frame from the server is rejected, because no
            // extensions are negotiated here.
            if ((b0 & 0x70) != 0 || (b1 & 0x80) != 0) { // RSV/маска от сервера запрещены
                throw new IOException("Неверный WebSocket-кадр");
            }

            int len = b1 & 0x7F;
            if (len == 126) {
                // Read as two unsigned bytes, big-endian; a value under 126 would have fit the
                // short form, so it is refused.
                len = (readByte() << 8) | readByte();
                if (len < 126) {
                    throw new IOException("Не-минимальная длина кадра");
                }
            } else if (len == 127) {
                throw new IOException("Слишком большой WebSocket-кадр");
            }
            // Control frames must be unfragmented and at most 125 bytes.
            if (len > 65535 || (opcode >= 8 && (!fin || len > 125))) {
                throw new IOException("Неверный WebSocket-кадр");
            }
            byte[] payload = new byte[len];
            full(in, payload);

            switch (opcode) {
                // A close frame makes receive throw EOFException, and no close frame is sent in
                // reply.
                case 8: throw new EOFException("Соединение закрыто");
                // The ping payload is echoed back unchanged as a pong, and reading continues, so
                // control frames may arrive between fragments of one message.
                case 9: send(10, payload, payload.length); continue; // ping→pong
                case 10: continue; // pong, игнорируем
                default: break;
            }

            // data или continuation
            if (opcode == 2) {
                if (whole != null) {
                    throw new IOException("Порядок кадров");
                }
                // An unfragmented binary frame is returned directly without being copied into a
                // buffer.
                if (fin) {
                    return payload;
                }
                whole = new ByteArrayOutputStream(); // начало фрагментированного сообщения
            } else if (opcode != 0 || whole == null) {
                throw new IOException("Ожидался двоичный кадр");
            }
            // The assembled message is capped at 65535 bytes across all its fragments.
            if (whole.size() + payload.length > 65535) {
                throw new IOException("Слишком большой пакет");
            }
            whole.write(payload, 0, payload.length);
            if (fin) {
                return whole.toByteArray();
            }
            // продолжаем читать фрагменты до FIN
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        // read returns -1 at end of stream, which becomes EOFException, so a hang-up in the middle
        // of a header fails the call.
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Loops because a single read may return fewer bytes than requested, and returns only once buf
     * is completely filled; an empty buf returns at once.
     */
    public static void full(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }
}
