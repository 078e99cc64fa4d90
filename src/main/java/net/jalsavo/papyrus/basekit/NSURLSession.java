package net.jalsavo.papyrus.basekit;

public class NSURLSession {
    public static NSURLSession getSharedSession() {
        // TODO: NSURLSession 구현 작업이 아직 이루어지지 않았음.
        return null;
    }
}
