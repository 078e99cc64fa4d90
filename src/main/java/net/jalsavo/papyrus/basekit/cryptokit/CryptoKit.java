package net.jalsavo.papyrus.basekit.cryptokit;

/**
 * <h1>CryptoKit</h1>
 *
 * 이 객체는 암호화를 위한 다양한 기능들에 접근하기 위한 customized crypto library입니다.
 */
final public class CryptoKit {
}
