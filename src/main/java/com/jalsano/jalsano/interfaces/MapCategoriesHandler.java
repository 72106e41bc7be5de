/*
 * Callbacks through which MapCategoriesService returns to its caller the map categories, the
 * markers built for checked categories, or an error title and message.
 */
package com.jalsano.jalsano.interfaces;

import com.jalsano.jalsano.models.commons.MapCategory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public interface MapCategoriesHandler {

    void mapCategoriesHandleError(String title, String message);
    void mapCategoriesHandleMapCategories(ArrayList<MapCategory> mapCategories);
    void mapCategoriesHandleMarkers(ArrayList<MarkerOptions> markers);

}
