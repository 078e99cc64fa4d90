package net.jalsavo.papyrus.basekit.mediakit;

/**
 * <h1>MediaKit</h1>
 *
 * 이 객체는 video player 혹은 audio player을 구현하기 위한 customized media library입니다.
 */
final public class MediaKit {
}
