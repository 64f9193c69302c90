/*
 * Chooses once, in the constructor, between returning input unchanged, a local fallback of Base64
 * and JDK digests, and calls into an ScpDbAgt agent; every public method then branches on the
 * bypass flag and on whether agent is null. The ini path and key name are read from system
 * properties when the object is built and are passed unchanged to every agent call, so later
 * property changes do not affect an existing instance. Fake mode has no flag of its own: it is the
 * state where bypass is false and agent is null, and require-real turns that state into a
 * constructor failure.
 */
package com.vallano.ext.djb;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import scpdb.ScpDbAgt;

/**
 * scpdb 에이전트 래퍼. 모드는 생성 시 시스템 프로퍼티로 정해진다.
 *
 * <pre>
 *   bypass : 기본. 원문 그대로 반환
 *   real   : damo-manager.enabled(또는 require-real)=true 이고 scpdb 초기화 성공 (ScpEncB64/ScpDecB64/ScpHashB64)
 *   fake   : enabled 인데 scpdb 불가 (Base64 / SHA 다이제스트). require-real 이면 대신 기동 실패
 * </pre>
 *
 * damo-manager.ini (기본 scpdb_agent.ini), damo-manager.key (기본 KEY1) 는 에이전트에 넘기는 ini 경로와 키 이름.
 */
public final class DamoManager {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String ini = System.getProperty("damo-manager.ini", "scpdb_agent.ini");
    private final String keyName = System.getProperty("damo-manager.key", "KEY1");
    private final boolean bypass;
    /**
     * Stays 0 in bypass mode; otherwise it holds AgentInit's result, or -1 when the agent class
     * cannot be linked, and the agent is kept only when it is 0.
     */
    private int returnCode;
    private ScpDbAgt agent; // real 모드일 때만 non-null

    public DamoManager() {
        // Boolean.getBoolean is true only for the text "true" in any case, and require-real forces
        // the non-bypass path even when enabled is unset.
        boolean requireReal = Boolean.getBoolean("damo-manager.require-real");
        bypass = !requireReal && !Boolean.getBoolean("damo-manager.enabled");
        if (bypass) {
            return;
        }
        // Only LinkageError, such as NoClassDefFoundError, is caught, so a missing agent class
        // falls back to fake mode; runtime exceptions from AgentInit propagate out of the
        // constructor.
        try {
            ScpDbAgt a = new ScpDbAgt();
            returnCode = a.AgentInit(ini);
            if (returnCode == 0) {
                agent = a;
            }
        } catch (LinkageError e) {
            returnCode = -1; // scpdb jar 없음
        }
        // Reached both for a nonzero AgentInit result and for a linkage failure.
        if (agent == null && requireReal) {
            throw new IllegalStateException("real 모드 기동 실패: returnCode=" + returnCode);
        }
    }

    public String encrypt(String text) {
        if (bypass) return text;
        if (agent == null) return Base64.getEncoder().encodeToString(text.getBytes(UTF8));
        return agent.ScpEncB64(ini, keyName, text);
    }

    public String decrypt(String text) {
        if (bypass) return text;
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        if (agent == null) return new String(Base64.getDecoder().decode(text), UTF8);
        return agent.ScpDecB64(ini, keyName, text);
    }

    /** algId: 71=SHA-256, 73=SHA-512. 결과는 Base64. */
    public String hash(int algId, String text) {
        // In bypass mode the text comes back as it is, whatever algId is.
        if (bypass) return text;
        if (agent != null) return agent.ScpHashB64(algId, text);
        try {
            // Any algId other than 73, including unknown ids, gives SHA-256 here.
            MessageDigest md = MessageDigest.getInstance(algId == 73 ? "SHA-512" : "SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(text.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isBypassMode() {
        return bypass;
    }

    public boolean isFakeMode() {
        // True when the flags enabled the agent but initialisation failed or the class was
        // missing.
        return !bypass && agent == null;
    }

    /** real 모드면 로드된 scpdb jar 의 Implementation-Version, 아니면 "-". */
    public String getRevision() {
        // Package.getImplementationVersion returns null when the jar manifest has no
        // Implementation-Version, so real mode can return null here.
        return agent == null ? "-" : ScpDbAgt.class.getPackage().getImplementationVersion();
    }

    public int getReturnCode() {
        return returnCode;
    }
}
