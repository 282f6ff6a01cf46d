/*
 * Counts, for each year of flora statements, how many distinct reference taxa carry each indicator
 * value, and stores one Value per year in the session's additional values. call() gets the
 * statements from the TaxonOperator and walks them in list order. It starts a new NbComputer each
 * time a statement's year differs from the previous statement's year, and passes every statement
 * to the current one. Each NbComputer resolves the taxon through the same operator, turns it into
 * an integer with the ValueType extractor and collects reference codes in one set per integer. The
 * method returns an empty index set; its result is what it adds to the session.
 */
package fr.valdetia.rhomeo.protocol.p02.additional;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.FloreStatement;
import fr.valdetia.rhomeo.protocol.p02.ValueType;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class AdditionalProcess extends Process{

    /**
     * Used with computeIfAbsent to start an empty set the first time an indicator value is met;
     * the key argument is ignored.
     */
    private static final Function<Integer,Set<Integer> > SET_VALUE_COMPUTER = (key) ->  {
        return new HashSet<>();
    };
    final Session session;
    final Indicator indic;
    final TaxonOperator<FloreStatement> operator;
    final ValueType type;

    /**
     * The process context given to the parent comes from the taxon operator, so the operator and
     * the process share it.
     */
    public AdditionalProcess(Session session, Indicator indic, TaxonOperator to, ValueType valueType) {
        super(to.getProcessContext());
        this.session = session;
        this.indic = indic;
        this.operator=to;
        this.type = valueType;
    }
    
    public Indicator getIndicator() {
        return indic;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {
      updateTitle("Calcul du nombre d'observations par valeur indicatrice");
      // Three steps, one for each updateProgress call below, so progress goes 0, 1, 2 out of 3.
      int total = 3;
      int progress=0;
      
      {updateMessage("Tri des donn\u00e9es");
      updateProgress(progress++, total);   
      List<FloreStatement> data  = operator.getProcessData();
      
       // Returning here before data.get(0) is what keeps the year lookup below from failing on an
       // empty list.
       if(data == null || data.isEmpty()) {
          return Collections.EMPTY_SET;
      }

       updateMessage("Parcours des données");
      updateProgress(progress++, total); 
      
      // Grouping only compares each statement with the one before it. For example, years 2015,
      // 2015, 2016, 2015 give three computers (2015, 2016 and a second 2015), so the data must be
      // ordered by year to get one Value per year.
      int year = data.get(0).getDate().getYear();
      List<NbComputer> computers = new ArrayList<>();
      NbComputer computer = new NbComputer(operator, year,type);
      computers.add(computer);
      for(FloreStatement st:data) {
          if(st.getDate().getYear()!=year) {
              year = st.getDate().getYear();
              computer = new NbComputer(operator, year, type);
              computers.add(computer);
          }
          // Reflective and introspection exceptions from accept propagate out of call() and end
          // the whole process.
          computer.accept(st);
      }

      updateMessage("Compilation des r\u00e9sultats");
      updateProgress(progress++, total); 
      for(NbComputer nbc:computers) {
          // Value equality uses only year and name, so two computers for the same year and type
          // count as equal values when added here.
          session.getAdditionalValues().add(nbc.getValue());
      }
      return Collections.EMPTY_SET;}
      
      

    }
    /**
     * Gathers the statements of one year: for each indicator value it keeps the set of reference
     * codes seen, so counts are distinct taxa, not statements.
     */
    private static class NbComputer {
        final int year;
        final ValueType type;
        final Map<Integer,Set<Integer> > values = new HashMap<>();;
        final TaxonOperator operator;

        public NbComputer(TaxonOperator operator, int year, ValueType toCompute) {
            this.operator = operator;
            this.year = year;
            this.type=toCompute;
        }

        void accept(FloreStatement st) throws ReflectiveOperationException, IntrospectionException {
            // Statements whose taxon code has no flora reference are ignored and do not count
            // toward any value.
            FloreBassinReference ref = operator.getFloreReference(st.getCd_nom());
            if(ref==null) return;
            Integer refValue = type.extractor.apply(ref);
            // A null extracted value skips the taxon. Because the set is keyed by cd_ref, three
            // statements of taxa that share one reference code with value 4 count once: index 4
            // becomes 1.
            if(refValue != null)
                values.computeIfAbsent(refValue, SET_VALUE_COMPUTER).add(ref.getCd_ref());
        }
        Value getValue() {
            final Value v = new Value(year,type.name());
            
            for (Map.Entry<Integer, Set<Integer>> entry : values.entrySet()) {
                // Each key is used directly as an array index into the eleven slots of Value, so
                // extracted values must lie in 0 to 10 or this throws
                // ArrayIndexOutOfBoundsException. Values that were never seen stay 0.
                v.allValues()[entry.getKey()] = entry.getValue().size();
            }
            return v;
        }
    }
}
