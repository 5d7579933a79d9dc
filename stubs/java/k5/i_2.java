package k5;

/**
 * Stand-in for the Flutter embedding's method channel, over the in-process messenger.
 */
public class i_2 {

    /** The reply to one call: a success, not implemented, or an error. */
    public interface d_2 {
        void a(Object result);

        void b();

        void c(String errorCode, String errorMessage, Object errorDetails);
    }

    /** Handles the calls that arrive on a channel. */
    public interface c_2 {
        void onMethodCall(h_2 call, d_2 result);
    }

    private final Messenger messenger;
    private final String name;

    public i_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void c(String method, Object arguments) {
        d(method, arguments, null);
    }

    public void d(String method, Object arguments, d_2 reply) {
        // The arguments pass by reference with no codec, so values that Flutter's standard codec
        // would reject still arrive.
        messenger.sendToDart(name, new h_2(method, arguments), reply);
    }

    public void e(c_2 handler) {
        messenger.setJavaHandler(name, handler);
    }
}
