package fr.valdetia.rhomeo.core.result;

import com.vividsolutions.jts.geom.Coordinate;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.ObjectWrapper;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.AdditionalValue;
import fr.valdetia.rhomeo.api.result.AdditionalValueMapper;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.preferences.net.InspireCommun;
import fr.valdetia.rhomeo.core.util.ExportUtils;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.sis.storage.DataStoreException;
import org.apache.sis.util.ArgumentChecks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Write indices result to an output directory.
 *
 */
@Component
public class ResultWriter {
    /**
     * Primary indices go to this file. Non-primary ones go to ADDITIONAL_RESULT_FILE_NAME in the
     * same root.
     */
    static final String ADDITIONAL_RESULT_FILE_NAME = "additionalResults.csv";
    static final String RESULT_FILE_NAME = "results.csv";
    
    /**
     * The working session, to retrive data context, indicators and results.
     */
    @Autowired
    Session session;

    /**
     * Optionnal {@link AdditionalValueMapper} implementations to write additional data.
     */
    @Autowired(required = false)
    Set<AdditionalValueMapper> avMappers;
    
    /**
     * Initialize new writer context. following export operation will be performed on this exported data context.<br>
     * The given directory is created if it does not exist yet.
     * 
     * @param root output root directory.
     * @return an immutable context on calling session.
     * @throws IOException if the output directory cannot be created.
     */
    public WritingContext prepareWriting(final Path root) throws IOException {
        // Each call builds a new snapshot. The indicators, tracking points and indices are copied
        // into new collections here, so session changes made afterwards do not change what those
        // collections contain.
        return new WritingContext(root, session, avMappers);
    }

    /**
     * Export methods with input data context.<br>
     * No data writting are performed on creation so it is safe to change session data, for a unique context.
     */
    public static class WritingContext {

        final Path root;

        final DataContext dataContext;

        final Map<ReferenceDescription, Version> referenceVersions;
        final Set<Indicator> indicators;
        final Set<TrackingPoint> trackingPoints;
        final List<Index> indices;
        final Validator validator;
        final Dataset ds;
        final Set<AdditionalValue> additional;

        final Set<AdditionalValueMapper> mappers;

        private WritingContext(Path root, Session session, Set<AdditionalValueMapper> avMappers) throws IOException {
            ArgumentChecks.ensureNonNull("Root path", root);
            ArgumentChecks.ensureNonNull("Session", session);

            // Missing parent directories are created too. If root exists as a regular file,
            // createDirectories fails with an IOException.
            if (!Files.isDirectory(root)) {
                Files.createDirectories(root);
            }
            this.root = root;

            // Extract data context.
            final DataContext dc = session.getDataContext();
            // These are checked up front so the write methods can use the site and the protocol
            // without null checks.
            ArgumentChecks.ensureNonNull("Data context", dc);
            ArgumentChecks.ensureNonNull("Site", dc.getSite());
            ArgumentChecks.ensureNonNull("Protocol", dc.getProtocol());
            dataContext = dc;

            // Build version map.
            referenceVersions = new HashMap<>();
            if (dc.getReferences() != null) {
                // Only reference classes that the protocol declares are kept. A class with no
                // matching descriptor is dropped, and a class matching several descriptors is
                // stored under each of them.
                for (Map.Entry<Class<Reference>, Version> entry : dc.getReferences().entrySet()) {
                    for (ReferenceDescription refDescriptor : dc.getProtocol().getReferenceTypes()) {
                        if (refDescriptor.getReferenceType().equals(entry.getKey())) {
                            referenceVersions.put(refDescriptor, entry.getValue());
                        }
                    }
                }
            }

            // Extract indicator and tracking point from process context.
            indicators = new HashSet<>(session.getProcessContext().getIndicators());
            trackingPoints = new HashSet<>(session.getProcessContext().getTrackingPoints());

            // Get the CSV data ready.
            indices = new ArrayList<>(session.getResults());
            // Indices are sorted once here, so every writeResults call emits rows in
            // IndexComparator order whatever filter it uses.
            indices.sort(new IndexComparator());

            // Some other data to write.
            validator = session.getBean(Validator.class);
            ds = session.getDataset();

            // Additional values to write
            mappers= avMappers;
            // Additional values are fetched only when some mapper can write them. Otherwise the
            // set is an immutable empty set.
            if (mappers != null && !mappers.isEmpty()) {
                this.additional =  session.getAdditionalValues();
            }else{
                additional = Collections.EMPTY_SET;
            }
        }

        /**
         * Write all the site data in this context export directory.
         * 
         * @return the same context(for chain purpose).
         * @throws IOException if any writting error occurs (see directory configuration).
         * @throws org.apache.sis.storage.DataStoreException if an error occurs while exporting the site.
         */
        public WritingContext writeSite() throws IOException, DataStoreException {
            ExportUtils.writeGeoJson(dataContext.getSite(), root);

            return this;
        }

        /**
         * Write metadata.json in this context directory. 
         * 
         * @return the same context(for chain purpose).
         * @throws IOException if an error occurs upon reading inputs / writting output.
         */
        public WritingContext writeMetadataJSON() throws IOException {
            ExportUtils.writeMetadata(SerializableDataContext.fromDataContext(dataContext), root);
            return this;
        }

        /**
         * Write metadata.txt in this context directory.
         * 
         * @return the same context(for chain purpose).
         * @throws IOException if an error occurs upon reading inputs / writting output.
         */
        public WritingContext writeMetadataText() throws IOException {
            final Set<ConstraintViolation<Dataset>> datasetErrors = validator.validate(ds);
            // Violations whose payload declares Warning are dropped, so only the blocking dataset
            // errors reach metadata.txt.
            datasetErrors.removeIf(cv -> cv.getConstraintDescriptor().getPayload().contains(Warning.class));

            ExportUtils.writeMetadataText(
                    root.resolve("metadata.txt"),
                    dataContext.getSite(),
                    dataContext.getProtocol(),
                    referenceVersions,
                    indicators,
                    dataContext.getUserData(),
                    datasetErrors);
            return this;
        }

        /**
         * Write indices result in this context directory.
         * @return the same context(for chain purpose).
         * @throws IOException if an error occurs upon reading inputs / writting output.
         * @throws IntrospectionException if result classes cannot be introspected for CSV encoding.
         */
        public WritingContext writeResults() throws IOException, IntrospectionException {
            // A null filter keeps every index.
            return writeResults(null);
        }

        /**
         * Write indices result in this context directory.<br>
         * Allow to filter input indices with predicate argument :
         * <pre>{@code
         *  indicReader.writeResults(idx -> idx.getValue() != null);
         * }</pre>
         * 
         * @param filter supplementary index filtering instructions. May be null.
         * @return the same context(for chain purpose).
         * @throws IOException if an error occurs on reading inputs or writting output.
         * @throws IntrospectionException if result classes cannot be introspected for CSV encoding.
         */
        public WritingContext writeResults(Predicate<Index> filter) throws IOException, IntrospectionException {
            final ArrayList<SimpleLocationIndex> mainResults = new ArrayList<>();
            final ArrayList<SimpleLocationIndex> additionalResults = new ArrayList<>();

            boolean primaryHasLocation = false;
            boolean additionalHasLocation = false;

            for (Index i : indices) {

                // Select index to write with filter.
                if (filter != null && !filter.test(i)) {
                    continue;
                }

                // The SPI's primary flag alone decides which of the two files receives the index.
                boolean isPrimary = i.getSpi().isPrimary();
                if (isPrimary) {
                    mainResults.add(new SimpleLocationIndex(i));
                    // A single tracking-point index is enough to switch the whole file to the
                    // layout with a location column.
                    if (i instanceof TrackingPointIndex) {
                        primaryHasLocation = true;
                    }
                } else {
                    additionalResults.add(new SimpleLocationIndex(i));
                    if (i instanceof TrackingPointIndex) {
                        additionalHasLocation = true;
                    }
                }
            }

            // Write primary indices first.
            if (!mainResults.isEmpty()) {
                Path mainResultPath = root.resolve(RESULT_FILE_NAME);
                // The file is removed first so the encoder starts from an absent file. With no
                // primary index after filtering, this block is skipped and a results.csv from an
                // earlier export stays in place.
                Files.deleteIfExists(mainResultPath);
                // Rows are always SimpleLocationIndex objects. Passing SimpleYearIndex.class as
                // the column type leaves out the location column when no row has a point.
                new CSVEncoder(
                        mainResultPath,
                        primaryHasLocation ? SimpleLocationIndex.class : SimpleYearIndex.class,
                        StandardCharsets.UTF_8).encode(mainResults, true);
            }

            if (!additionalResults.isEmpty()) {
                Path additionalResultPath = root.resolve(ADDITIONAL_RESULT_FILE_NAME);
                Files.deleteIfExists(additionalResultPath);
                new CSVEncoder(
                        additionalResultPath,
                        additionalHasLocation ? SimpleLocationIndex.class : SimpleYearIndex.class,
                        StandardCharsets.UTF_8).encode(additionalResults, true);
            }

            //|Intitule, resumer, date debut, date fin, identificateur unique, type de donné, thématique, thème inspire, rectangle délimitation pointx, rectangle délimitation pointy, date creation, lineage, contact Organisme, contact adresse, contact Code Postal, contatc Ville, contact e-mail, contact Organisme,contact adresse ,contact code postal ,contact ville ,contact e-mail ,contact role,public, valeur preciser, securité ,conditions application ,mots clés ,lien internet ,langue metadonnée ,type ressource ,utf8 ,vecteur ,L93, shp ,1.0 ,calendrier ,referentiel taxo, version referentiel, resolution espace , remonté sinp | 
            final Path inspirePath = root.resolve("inspire.csv");
            // inspire.csv is rewritten on every call, even when both result lists are empty.
            Files.deleteIfExists(inspirePath);
            // For a rectangular envelope, JTS lists the corners starting at the minimum corner, so
            // entries 0 and 2 are opposite corners, (minX, minY) and (maxX, maxY).
            Coordinate[] coordinates = dataContext.getSite().getGeometry().getEnvelope().getCoordinates();
            String currentProtocol = dataContext.getProtocol().getName();
            // A new identifier is drawn on every call, so two exports of the same site never share
            // a resource identifier.
            String uuid = UUID.randomUUID().toString();

            InspireCommun prefs = new InspireCommun();
            // Closing quote, semicolon, opening quote. Together with the quote opening the row and
            // the one closing it, every field ends up enclosed in double quotes.
            String separator = "\";\"";
            String siteName = dataContext.getSite().getName();

            //type donnees / theme / themeInspire / referentielTaxo / versionReferentielTaxo en fonction du protcole
            String typeDonnees;
            String thematique;
            String referentielTaxo;
            // The version is set only for protocols that use a taxonomic reference. It stays empty
            // for all others.
            String versionRefTaxo="";
            // Switching on a null protocol name throws a NullPointerException.
            switch (currentProtocol) {
                case "P01":
                    typeDonnees = "Niveau d’engorgement du sol";
                    thematique = "sols";
                    referentielTaxo = "";
                    break;
                case "P02":
                    typeDonnees = "Espèces et habitats";
                    thematique = "Habitats";
                    referentielTaxo = "TAXREF";
                    versionRefTaxo = "9";
                    break;
                case "P03":
                    typeDonnees = "Dynamique hydrologique de la nappe";
                    thematique = "Hydrographie";
                    referentielTaxo = "";
                    break;
                case "P06":
                case "P07":
                    typeDonnees = "Espèces et habitats";
                    thematique = "Répartition des espèces";
                    referentielTaxo = "TAXREF";
                    versionRefTaxo = "9";
                    break;

                //cas d'un autre protocole
                default:
                    typeDonnees = "";
                    thematique = "";
                    referentielTaxo = "";
            }

            try (BufferedWriter writer = Files.newBufferedWriter(inspirePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // Column order here must match the value order in the data row below. Moving one
                // side alone shifts every later column.
                writer.write("\"Intitulé de la ressource\";"
                        + "\"Résumé de la ressource\";"
                        + "\"Date de début\";"
                        + "\"Date de fin\";"
                        + "\"Identificateur de ressource unique\";"
                        + "\"Type de données observées\";"
                        + "\"Catégorie thématique\";"
                        + "\"Thème INSPIRE\";"
                        + "\"Rectangle de délimitation géographique (x1)\";"
                        + "\"Rectangle de délimitation géographique (y1)\";"
                        + "\"Rectangle de délimitation géographique (x2)\";"
                        + "\"Rectangle de délimitation géographique (y2)\";"
                        + "\"Date de la ressource (création)\";"
                        + "\"Généalogie de la ressource\";"
                        + "\"Contact sur les métadonnées Organisme\";"
                        + "\"Contact sur les métadonnées Adresse\";"
                        + "\"Contact sur les métadonnées Code Postal\";"
                        + "\"Contact sur les métadonnées Ville\";"
                        + "\"Contact sur les métadonnées e-mail\";"
                        + "\"Contact sur les resources Organisme\";"
                        + "\"Contact sur les resources Adresse\";"
                        + "\"Contact sur les resources Code Postal\";"
                        + "\"Contact sur les resources Ville\";"
                        + "\"Contact sur les resources e-mail\";"
                        + "\"Contact sur les resources rôle\";"
                        + "\"Restrictions d'accès public au sens d'INSPIRE\";"
                        + "\"Valeurs autorisées mais insuffisant à établir la base légale des limitations d'accès public\";"
                        + "\"contraintes de sécurité\";"
                        + "\"Conditions applicables à l'accès et à l'utilisation de la ressource\";"
                        + "\"Mots-clés décrivant la ressource\";"
                        + "\"Lien Internet\";"
                        + "\"Langue des métadonnées\";"
                        + "\"Type de ressource\";"
                        + "\"Jeu de caractères de la ressource\";"
                        + "\"Type de représentation  spatiale\";"
                        + "\"Référentiel de coordonnées\";"
                        + "\"Encodage de la ressource\";"
                        + "\"Version\";"
                        + "\"Système de référence temporelle\";"
                        + "\"Référentiel taxonomique\";"
                        + "\"Version referentiel taxonomique\";"
                        + "\"Résolution indiquée en échelle\";"
                        + "\"Remontéé SINP\"");

                writer.newLine();
                // Creation date of the export, day first and zero-padded, as dd/MM/yyyy.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                // Site-specific values are looked up by site name. Contact values are global
                // preferences.
                writer.write("\"" + prefs.getSitePreferences(InspireCommun.SITE_INTITULE_RESOURCE, siteName) + separator
                        + prefs.getSitePreferences(InspireCommun.SITE_RESUME_RESOURCE, siteName) + separator
                        + prefs.getSitePreferences(InspireCommun.SITE_DATE_DEBUT_RESOURCE, siteName) + separator
                        + prefs.getSitePreferences(InspireCommun.SITE_DATE_FIN_RESOURCE, siteName) + separator
                        + uuid + separator
                        + typeDonnees + separator // type donne obligatoire
                        + thematique + separator // thématique obligatoire
                        + "Milieux naturels" + separator// thème inspire obligatoire ( fixe )
                        + coordinates[0].x + separator // point x1
                        + coordinates[0].y + separator // point y1
                        + coordinates[2].x + separator // point x2
                        + coordinates[2].y + separator // point y2
                        + format.format(Calendar.getInstance().getTime()) + separator // date creation
                        + "Protocole RhoméO / LigérO" + separator//generologie
                        + prefs.getPreference(InspireCommun.CONTACT_META_ORGANISME) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_META_ADRESSE) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_META_CODE_POSTAL) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_META_VILLE) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_META_EMAIL) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ORGANISME) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ADRESSE) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_CODE_POSTAL) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_VILLE) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_EMAIL) + separator
                        + prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ROLE) + separator
                        + "Pas de restriction d’accès publique" + separator
                        + "Droits d’auteur / Droit moral (copyright)" + separator
                        + "Non secret, non classifié" + separator
                        + "Aucune condition ne s’applique" + separator
                        + "Lig\u00e9rO\u00a0; suivis\u00a0; zones humides" + separator
                        + "http://www.monitoring-portal.example/" + separator
                        + "fre" + separator
                        + "Série de données" + separator
                        + "UTF8" + separator
                        + "Vecteur" + separator
                        + "Lambert 93" + separator
                        + "SHP" + separator
                        + "1.0" + separator
                        + "grégorien" + separator
                        + referentielTaxo + separator
                        + versionRefTaxo + separator
                        + "5000" + separator
                        + prefs.getSitePreferences(InspireCommun.SITE_REMONTEE_SINP, siteName) + "\"");
                writer.newLine();
            }

            return this;
        }

        /**
         * Allow to convert input objects on export.
         * 
         * @param <I> input object class.
         * @param <O> outpout object class.
         */
        private static class Transformer<I, O> implements Iterator<O> {

            /**
             * Items are converted lazily, one per next() call. remove() is the Iterator default
             * and throws UnsupportedOperationException.
             */
            final ObjectWrapper<I, O> wrapper;

            final Iterator<I> source;

            public Transformer(ObjectWrapper<I, O> wrapper, Iterator<I> source) {
                this.wrapper = wrapper;
                this.source = source;
            }

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public O next() {
                return wrapper.apply(source.next());
            }
        }

        /**
         * Output all attributes from data from, used for input data verification.
         * Write output in the root directory.
         * @param session to use to write to file
         * @return The current writing context
         * @throws IOException
         * @throws IntrospectionException
         */
        public WritingContext writeAttributs(Session session) throws IOException, IntrospectionException {
            // The dataset is read from the given session at call time, not from the dataset
            // captured when this context was built.
            RhomeoCore.LOGGER.log(Level.INFO, " sauve attributs ");

            // A 20-character random suffix keeps repeated exports into the same root from
            // overwriting each other. It does not guarantee uniqueness.
            char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTWXYZ013456789".toCharArray();
            StringBuilder sb = new StringBuilder(10);
            Random random = new Random();
            for (int i = 0; i < 20; i++) {
                char c = chars[random.nextInt(chars.length)];
                sb.append(c);
            }
            String randomkey = sb.toString();

            // For example, protocol P01 gives a file named P01_Saisie_ followed by the
            // 20-character key and .csv.
            Path mainResultPath = root.resolve(dataContext.getProtocol().getName() + "_Saisie_" + randomkey + ".csv");
            char sep = ';';

            // Convert session data in export format.
            Class dataType = dataContext.getProtocol().getDataType();
            Iterator toEncode = session.getDataset().getItems().iterator();
            // When a wrapper is registered for the protocol data type, columns come from the
            // wrapper's output type and every item is converted on the fly.
            Optional<ObjectWrapper> opt = session.getWrapper(dataType);
            if (opt.isPresent()) {
                dataType = opt.get().getOutputType();
                toEncode = new Transformer<>(opt.get(), toEncode);
            }

            CSVEncoder encoder = new CSVEncoder<>(mainResultPath, dataType, sep, StandardCharsets.UTF_8, null);
            encoder.encode(toEncode, true);
            return this;
        }
        
        /**
         * Unlike the other write methods, this one returns nothing, so it ends a call chain.
         */
        public void writeAdditionalValues() throws IOException{

            // Write additionnal values, if it is possible.
            if (mappers != null && !mappers.isEmpty()) {
                // Mappers are tried in set iteration order. The first one that returns true stops
                // the loop, so later mappers are skipped.
                for(AdditionalValueMapper mapper : mappers){
                    if(mapper.writeValues(root, additional))
                        break;
                }
            }
        }
    }
    
    /**
     * Orders indices by SPI, then year. Within a year, indices without a tracking point come
     * first, then points by name, then values. For example, one SPI in one year gives the
     * site-wide index first, then point "A", then point "B".
     */
    private static class IndexComparator implements Comparator<Index> {

        @Override
        public int compare(Index o1, Index o2) {
            int comparison = o1.getSpi().compareTo(o2.getSpi());
            if (comparison == 0) {
                // Subtracting years is fine for calendar-range years. It would only overflow for
                // values near the int limits.
                comparison = o1.getYear() - o2.getYear();
                if (comparison == 0) {
                    if(o1 instanceof TrackingPointIndex) {
                        if(o2 instanceof TrackingPointIndex) {
                            comparison = ((TrackingPointIndex) o1).getPoint().getName().compareTo(((TrackingPointIndex) o2).getPoint().getName());
                        } else {
                            // A point-based index sorts after a year-only index with the same SPI
                            // and year.
                            comparison = 1;
                        }
                    } else if(o2 instanceof TrackingPointIndex) {
                        comparison = -1;
                    }
                }
            }
            // The value is the last tie-breaker, so values must be non-null whenever all earlier
            // keys are equal.
            return (comparison == 0) ? Double.compare(o1.getValue().doubleValue(), o2.getValue().doubleValue()) : comparison;
        }
    }
}
