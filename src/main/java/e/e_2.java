package e;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public interface e_2 extends Cloneable {

    void a(Callback callback);

    void cancel();

    Response execute();

    interface a_2 {
        /**
         * Builds an e_2 from the given Request.
         */
        e_2 b(Request request);
    }
}
