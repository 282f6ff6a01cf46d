/*
 * Contributes an optional menu item to a dashboard table of yearly indicator values.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;

import java.util.Optional;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

public interface DashboardMenuItem {
    Optional<MenuItem> createItem(TableView<IndicatorValuesByYearItem> table);
}
