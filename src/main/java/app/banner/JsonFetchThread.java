package app.banner;

public final class JsonFetchThread extends Thread {
    @Override
    public final void run() {
        throw new UnsupportedOperationException();
    }
}
