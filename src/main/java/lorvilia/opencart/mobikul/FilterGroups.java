package lorvilia.opencart.mobikul;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterGroups {

    public static List<FilterGroup> groups = new ArrayList<FilterGroup>();
    /**
     * Maps a filter_group_id to its group's position in LayeredNavigation.filters. A repeated id
     * keeps the later position.
     */
    public static Map<String, Integer> indexById = new HashMap<String, Integer>();
    private int nextIndex = 0;


    public FilterGroups() {
        for (int i = 0; i < LayeredNavigation.filters.length(); i++) {
            try {
                JSONObject filter = LayeredNavigation.filters.getJSONObject(i);
                // If name or id is missing, the group is not added, but nextIndex still advances.
                // This keeps the stored indices matching positions in filters.
                addGroup(new FilterGroup(filter.getString("name"), filter.getString("filter_group_id")));

            } catch (JSONException e) {
                e.printStackTrace();
                nextIndex++;
            }
        }
    }

    private void addGroup(FilterGroup filterGroup) {
        groups.add(filterGroup);
        indexById.put(filterGroup.id, nextIndex++);
    }

    public static class FilterGroup {

        String name;
        String id;

        FilterGroup(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            // String conversion shows only the group name.
            return this.name;
        }
    }
}
