/*
 * Edits orthoptera statements using only the inherited statement-editor behaviour: no extra header
 * fields, ignored properties or listeners are added. The nested Spi declares OrthopteraStatement
 * as its data type and creates a new prototype-scoped editor from the session on each createEditor
 * call.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p05.OrthopteraStatement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * UI to pre-fill the pre-filltable {@link OrthopteraStatement} object.
 * 
 */
@Component
@Scope("prototype")
public class FXOrthopteraEditor extends AbstractCustomStatementEditor<OrthopteraStatement> {

    public FXOrthopteraEditor() {
        super(OrthopteraStatement.class);
        Rhomeo.loadFXML(this, FXFloreEditor.class);
    }



    @Component
    public static class Spi implements StatementEditorSpi<OrthopteraStatement> {
        @Autowired Session session;

        @Override
        public StatementEditor<OrthopteraStatement> createEditor() {
            return session.createPrototype(FXOrthopteraEditor.class);
        }

        @Override
        public Class<OrthopteraStatement> getDataType() {
            return OrthopteraStatement.class;
        }
    }
}
