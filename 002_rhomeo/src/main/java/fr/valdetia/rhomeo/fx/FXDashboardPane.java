package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.api.data.Site;

import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The dashboard: the menu of sites and protocols.
 */
@Component
@Scope("prototype")
public class FXDashboardPane extends BorderPane {

    @Autowired
    private FXDashboardMenuPane menu;

    @PostConstruct
    private void init() {
        setTop(menu);
    }

    /**
     * @return The selected site.
     */
    public ObjectProperty<Site> siteProperty() {
        return menu.siteProperty();
    }
}
