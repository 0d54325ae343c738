package pl.meldetro.securephone.activity.base;

/**
 * A fragment activity with an action bar, for screens that deal with the memory card.
 */
public class MESDSherlockFragmentActivity extends MESherlockFragmentActivity {
}
