package e;

public interface e_2 extends Cloneable {

    void a(f_2 callback);

    void cancel();

    a0 execute();

    interface a_2 {
        /**
         * Builds an e_2 from the given y.
         */
        e_2 b(y request);
    }
}
