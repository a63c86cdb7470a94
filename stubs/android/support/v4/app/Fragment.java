// Stand-in for the support library's Fragment (android.support.v4.app): the platform Fragment does the work.
package android.support.v4.app;

/**
 * The support library's Fragment does not extend the platform Fragment; this stub does.
 */
public class Fragment extends android.app.Fragment {
}
