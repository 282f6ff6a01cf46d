/*
 * Table whose rows are predicates and which also carries a pre-filter on statements, exposed both
 * as a get/set pair and as an observable property.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Statement;

import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.TableView;

public abstract class FilterTable<T extends Predicate> extends TableView<T> {
    
    public abstract Predicate<? super Statement> getPreFilter();

    public abstract void setPreFilter(Predicate<Statement> preFilter);

    public abstract ObjectProperty<Predicate<? super Statement>> preFilterProperty();
}
