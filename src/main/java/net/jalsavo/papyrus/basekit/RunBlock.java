package net.jalsavo.papyrus.basekit;

// 하나의 파라미터를 받는 콜백 블록 인터페이스
public interface RunBlock {
    /**
     * Receivers cast the argument to whatever type their caller passes.
     */
    void run(Object obj);

} // RunBlock
