package fragment;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's support fragments (the favourites and dispatcher message lists and
 * their retained data fragments).
 */
public class BaseFragment extends Fragment {
}
