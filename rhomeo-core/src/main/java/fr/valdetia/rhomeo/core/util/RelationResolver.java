/*
 * Resolves the targets of a RefersTo annotation into sets. getTargetObjects chooses the candidates
 * by the annotation's type: the session's data context and the reference manager for reference
 * types, the county repository for County, the constants for enums. It then keeps those accepted
 * by a new instance of the annotation's filter class. getPossibleValues maps those objects through
 * acquireExtractor, which reads the named property through its getter, and both methods return
 * insertion-ordered sets, so the candidates' order is kept and duplicates collapse.
 */
package fr.valdetia.rhomeo.core.util;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.county.County;
import fr.valdetia.rhomeo.core.data.county.CountyRepository;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the objects and values that a {@link RefersTo} annotation points at: the rows of the
 * reference version chosen in the session, the constants of a code list, or the departments.
 */
@Component
public class RelationResolver {

    @Autowired
    private Session session;

    @Autowired
    private CountyRepository countyRepository;

    /**
     * @return The values of the annotation's property over its target objects, in their order.
     */
    public Set getPossibleValues(final RefersTo annot) throws ReflectiveOperationException, IntrospectionException {
        final Function extractor = acquireExtractor(annot);
        // Duplicate property values collapse: two rows whose property is "A" yield one "A", so the
        // result can be smaller than the set of targets.
        return (Set) getTargetObjects(annot).stream().map(extractor).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * @return The objects of the annotation's type accepted by its filter: for a reference type,
     * the rows of the version chosen in the current data context (none when no version is
     * chosen); for an enumeration, its constants. The order of the rows or constants is kept.
     */
    public <T> Set<T> getTargetObjects(final RefersTo annot) throws ReflectiveOperationException, IntrospectionException {
        final Class type = annot.type();
        final Collection candidates;
        // Reference types are tested first. The version is looked up by the class itself in the
        // data context's reference map, and a missing context or version gives an empty set before
        // any filter is built.
        if (Reference.class.isAssignableFrom(type)) {
            final DataContext ctx = session.getDataContext();
            final Version version = ctx == null ? null : ctx.getReferences().get(type);
            if (version == null) {
                return Collections.EMPTY_SET;
            }
            // The rows come from the reference manager for the type's description, limited to the
            // chosen version.
            candidates = ReferenceManager.getOrCreate(session.getDescription(type)).getValues(version);
        } else if (type == County.class) {
            // Departments come from the repository map's values, in that map's iteration order.
            candidates = countyRepository.getAll().values();
        } else if (type.isEnum()) {
            candidates = Arrays.asList(type.getEnumConstants());
        } else {
            return Collections.EMPTY_SET;
        }
        // The filter class needs a no-argument constructor, or a ReflectiveOperationException is
        // thrown; a new filter is built on each call.
        final Predicate filter = annot.filterClass().getDeclaredConstructor().newInstance();
        final Set<T> result = new LinkedHashSet<>();
        for (Object o : candidates) {
            if (filter.test(o)) {
                result.add((T) o);
            }
        }
        return result;
    }

    /**
     * @return A function reading the annotation's property on an object of its type.
     */
    public static Function acquireExtractor(final RefersTo annot) throws IntrospectionException {
        // Only a read method is named and the write method is null, so the type needs just the
        // getter; the PropertyDescriptor constructor throws IntrospectionException when that
        // getter is missing.
        final PropertyDescriptor pd = new PropertyDescriptor(annot.property(), annot.type(), readMethodName(annot), null);
        // A Function cannot throw checked exceptions, so invocation failures are rethrown as
        // IllegalStateException when the function is applied, not when it is created.
        return o -> {
            try {
                return pd.getReadMethod().invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Builds the getter name from the property, e.g. "code" gives "getCode"; boolean "is" getters
     * are not found this way, and an empty property throws StringIndexOutOfBoundsException.
     */
    private static String readMethodName(final RefersTo annot) {
        final String p = annot.property();
        return "get" + Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }
}
