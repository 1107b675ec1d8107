package ru.telretia.webveil;

import java.io.IOException;

public final class FrameCodec {
    public static final int MTU = 1280;
    public static final int MAX_FRAMES = 64;
    public static final int MAX_BATCH = 65535;

    public interface Sink {
        void packet(byte[] source, int offset, int length) throws IOException;
    }

    public static int append(byte[] output, int offset, byte[] packet, int length) throws IOException {
        if (!valid(packet, 0, length) || offset < 0 || output.length - offset < length + 2 || MAX_BATCH - offset < length + 2) {
            throw new IOException("Неверный IP-пакет");
        }
        output[offset] = (byte) (length >>> 8);
        output[offset + 1] = (byte) length;
        System.arraycopy(packet, 0, output, offset + 2, length);
        return offset + length + 2;
    }

    public static void decode(byte[] plain, int total, byte[] expectedDestination, Sink sink) throws IOException {
        if (total < 0 || total > MAX_BATCH || total > plain.length) throw new IOException("Слишком большой пакет");
        int count = 0;
        int offset = 0;
        while (offset < total) {
            if (++count > MAX_FRAMES || total - offset < 2) throw new IOException("Обрезанный пакет");
            int length = ((plain[offset] & 255) << 8) | (plain[offset + 1] & 255);
            offset += 2;
            if (length > total - offset || !valid(plain, offset, length)) throw new IOException("Неверный IP-пакет");
            if (expectedDestination != null) {
                // Destination address of the IPv4 header
                for (int index = 0; index < 4; index++) {
                    if (plain[offset + 16 + index] != expectedDestination[index]) throw new IOException("Чужой адрес пакета");
                }
            }
            offset += length;
        }
        offset = 0;
        while (offset < total) {
            int length = ((plain[offset] & 255) << 8) | (plain[offset + 1] & 255);
            sink.packet(plain, offset + 2, length);
            offset += length + 2;
        }
    }

    public static boolean valid(byte[] data, int offset, int length) {
        if (offset < 0 || length < 20 || length > MTU || offset > data.length - length) return false;
        int version = data[offset] & 255;
        int headerLength = (version & 15) * 4;
        return (version & 240) == 64 && headerLength >= 20 && headerLength <= length && (((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255)) == length;
    }

    public static byte[] ipv4(String address) throws IOException {
        String[] parts = address.split("\\.", -1);
        byte[] result = new byte[4];
        if (parts.length != 4) throw new IOException("Неверный IPv4-адрес");
        for (int i = 0; i < 4; i++) {
            try {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255 || !Integer.toString(value).equals(parts[i])) throw new NumberFormatException();
                result[i] = (byte) value;
            } catch (NumberFormatException error) {
                throw new IOException("Неверный IPv4-адрес");
            }
        }
        return result;
    }

    private FrameCodec() {
    }
}
