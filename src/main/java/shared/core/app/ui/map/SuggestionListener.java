package shared.core.app.ui.map;

import com.zenranor.blehunter.entity.CustomLatLng;

import java.util.List;

/**
 * Hears the place names that match the text typed in a search (requestSuggestions), and the
 * place a search settled on (searchPlace).
 */
public interface SuggestionListener {
    default void onSuggestionsLoaded(List<String> suggestions) {
    }

    default void onSuggestionSelected(CustomLatLng latLng, String address) {
    }
}
