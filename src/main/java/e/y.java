package e;

/** Empty type named by e_2; nothing in the game calls a member of it. */
public interface y {
}
