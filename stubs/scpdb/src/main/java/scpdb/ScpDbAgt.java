/*
 * 스텁(stand-in): 운영용 scpdb 에이전트 라이브러리를 대신한다. 운영 jar 는 구할 수 없어,
 * DamoManager 가 호출하는 멤버만 javax.crypto 로 실제 동작하게 구현했다.
 * ini 는 properties 파일이며 "키이름=<AES 키(16/24/32 바이트)의 Base64>" 줄로 키를 준다.
 */
package scpdb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScpDbAgt {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LEN = 16;

    /** ini 파일을 읽을 수 있으면 0, 아니면 1. */
    public int AgentInit(String iniFilePath) {
        try {
            load(iniFilePath);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    /** AES/CBC/PKCS5Padding. 결과 = Base64(IV + 암호문), IV 는 매번 무작위. */
    public String ScpEncB64(String iniFilePath, String keyName, String text) {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        byte[] enc = crypt(Cipher.ENCRYPT_MODE, iniFilePath, keyName, iv, text.getBytes(UTF8), 0);
        byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
        System.arraycopy(enc, 0, out, IV_LEN, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** ScpEncB64 의 역. */
    public String ScpDecB64(String iniFilePath, String keyName, String text) {
        byte[] in = Base64.getDecoder().decode(text);
        return new String(crypt(Cipher.DECRYPT_MODE, iniFilePath, keyName, Arrays.copyOf(in, IV_LEN), in, IV_LEN), UTF8);
    }

    /** 71 → SHA-256, 73 → SHA-512, Base64. */
    public String ScpHashB64(int algId, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algId == 73 ? "SHA-512" : "SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(text.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] crypt(int mode, String ini, String keyName, byte[] iv, byte[] data, int off) {
        try {
            String key = load(ini).getProperty(keyName);
            if (key == null) {
                throw new IllegalArgumentException("unknown key name: " + keyName);
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"), new IvParameterSpec(iv));
            return c.doFinal(data, off, data.length - off);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties load(String ini) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(ini)) {
            p.load(in);
        }
        return p;
    }
}
