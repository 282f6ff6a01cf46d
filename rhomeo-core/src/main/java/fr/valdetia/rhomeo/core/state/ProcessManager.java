/*
 * Saves the session's process context into a backup folder as three files and rebuilds a context
 * from them. The filter predicate and the user-data map are written with Java serialization. The
 * chosen indicators go into a UTF-8 text file, one name per line. startSaving prepares one
 * state-manager trigger per part and arms all three at once for a full first write; listeners on
 * the filter, indicator set and user-data map re-arm the matching trigger on each change. Each
 * writer fills a temp file inside the target folder, then moves it over the final name. A restore
 * needs the session's dataset and data context, and yields nothing when no part holds data.
 */
package fr.valdetia.rhomeo.core.state;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.collections.SetChangeListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessManager implements StepStateManager {
	
	private static final String INDICATOR_FILE = "indicators.txt";
	private static final String FILTER_FILE = "filter";
	private static final String USER_DATA_FILE = "userData";
	
	@Autowired
	private Session session;

	@Autowired
	private StateManager manager;
	
	private Path target;

	private ProcessContext ctx;
	private StateManager.Trigger indicatorTrigger;
	private StateManager.Trigger filterTrigger;
	private StateManager.Trigger userDataTrigger;

	/**
	 * Kept as fields so stopSaving removes exactly the instances startSaving added.
	 */
	private final SetChangeListener<Indicator> indicatorListener = this::indicatorsChanged;
	private final ChangeListener<Predicate> filterListener = this::filterChanged;
	private final MapChangeListener userDataListener = this::userDataChanged;
	
	@Override
	public void setBackupFolder(Path toWriteInto) {
		this.target = toWriteInto;
	}

	@Override
	public WorkflowStep getStep() {
		return WorkflowStep.PROCESS;
	}
	
	@Override
	public void startSaving() {
		// Restarting detaches listeners and closes triggers of the context watched so far.
		if (ctx != null)
			stopSaving();
		
		ctx = session.getProcessContext();
		
		filterTrigger = manager.prepareTask(this::writeFilter, "Process context filter");
		indicatorTrigger = manager.prepareTask(this::writeIndicators, "Process context indicators");
		userDataTrigger = manager.prepareTask(this::writeUserData, "Process context user data");
		
		// Armed straight away so the folder reflects the current context even when files from an
		// earlier run exist.
		filterTrigger.arm();
		indicatorTrigger.arm();
		userDataTrigger.arm();
		
		ctx.filterProperty().addListener(filterListener);
		ctx.getIndicators().addListener(indicatorListener);
		ctx.getDataCtx().getUserData().addListener(userDataListener);
	}

	@Override
	public void stopSaving() {
		if (ctx != null) {
			// Each line detaches one listener, closes its trigger and clears it, one line per
			// saved part.
			ctx.filterProperty().removeListener(filterListener);		filterTrigger.close(); 		filterTrigger = null;
			ctx.getIndicators().removeListener(indicatorListener);		indicatorTrigger.close();		indicatorTrigger = null;
			ctx.getDataCtx().getUserData().removeListener(userDataListener);		userDataTrigger.close();			userDataTrigger = null;
			
			ctx = null;
		}
	}
	
	@Override
	public boolean restoreStep() {
		// The local ctx shadows the field; restoring replaces the session's context but does not
		// start saving it.
		ProcessContext ctx = readProcessContext();
		if (ctx != null) {
			session.setProcessContext(ctx);
			return true;
		}
		return false;
	}

	ProcessContext readProcessContext() {
		// The new context is built from the session's dataset and data context, so both must exist
		// along with a folder.
		if (target == null || session.getDataContext() == null || session.getDataset() == null)
			return null;
		
		Predicate filter;
		Collection<Indicator> indics;
		Map userData;
		
		// A failure in any of the three reads drops the whole restore after logging it.
		try {
			filter = readFilter();
			indics = readIndicators();
			userData = readUserData();
		} catch (Exception e) {
			StateManager.LOGGER.log(Level.WARNING, "Cannot restore process context.", e);
			return null;
		}
		
		// An empty set or map counts as absent; e.g. only a filter file present gives a context
		// holding just that filter, and nothing present returns null so the session keeps its
		// context.
		boolean noIndic = indics == null || indics.isEmpty();
		boolean noUserData = userData == null || userData.isEmpty();
		if (filter == null && noIndic && noUserData)
			return null;
		
		ProcessContext ctx = new ProcessContext(session.getDataset(), session.getDataContext());
		if (filter != null)
			ctx.setFilter(filter);
		if (!noIndic)
			ctx.getIndicators().addAll(indics);
		if (!noUserData)
			ctx.getDataCtx().getUserData().putAll(userData);
		
		return ctx;
	}
	
	private Predicate readFilter() throws IOException, ClassNotFoundException {
		Path file;
		if (target == null || !Files.isReadable(file = target.resolve(FILTER_FILE)))
			return null;
		
		try (InputStream source = Files.newInputStream(file);
			ObjectInputStream input = new ObjectInputStream(source)) {
			
			Object object = input.readObject();
			// An object of any other type is handled like a missing file.
			if (!(object instanceof Predicate)) {
				return null;
			}
			
			return (Predicate) object;
		}
	}
	
	private Collection<Indicator> readIndicators() throws IOException {
		Path file;
		if (target == null || !Files.isReadable(file = target.resolve(INDICATOR_FILE)))
			return null;
		
		HashSet<Indicator> indicators = new HashSet<>();
		
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// Each line is matched by exact name against the session's indicators; names with no
			// match are dropped and repeated names collapse in the set.
			reader.lines().forEach(line -> {
				Optional<Indicator> optIndicator = session.getIndicators().stream().filter(indicator -> line.equals(indicator.getName())).findFirst();
				optIndicator.ifPresent(indicators::add);
			});
		}
		
		return indicators;
	}
	
	private Map readUserData() throws IOException, ClassNotFoundException {
		Path file;
		if (target == null || !Files.isReadable(file = target.resolve(USER_DATA_FILE)))
			return null;
		
		try (InputStream source = Files.newInputStream(file);
			ObjectInputStream input = new ObjectInputStream(source)) {
			
			Object object = input.readObject();
			if (!(object instanceof Map)) {
				return null;
			}
			
			return (Map) object;
		}
	}
	
	private boolean writeFilter() throws IOException, IntrospectionException {
		// With no filter, nothing is written and false is returned. Any earlier filter file is
		// removed, so a restore does not bring back a cleared filter.
		if (ctx.getFilter() == null) {
			Files.deleteIfExists(target.resolve(FILTER_FILE));
			return false;
		}
		
		// The temp file lives in the target folder, so the move stays in one directory.
		Path tmpFile = Files.createTempFile(target, FILTER_FILE, ".tmp");
		try (OutputStream destination = Files.newOutputStream(tmpFile);
				ObjectOutputStream output = new ObjectOutputStream(destination);) {
			
			output.writeObject(ctx.getFilter());
		}
		
		Files.move(tmpFile, target.resolve(FILTER_FILE), StandardCopyOption.REPLACE_EXISTING);
		
		return true;
	}

	private boolean writeIndicators() throws IOException {
		// An empty selection removes the old file so a restore does not bring indicators back.
		if (ctx.getIndicators().isEmpty()) {
			Files.deleteIfExists(target.resolve(INDICATOR_FILE));
			return false;
		}
		
		Path tmpFile = Files.createTempFile(target, INDICATOR_FILE, ".tmp");
		try (BufferedWriter writer = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8)) {
			for (Indicator indicator : ctx.getIndicators()) {
				writer.write(indicator.getName());
				writer.newLine();
			}
		}
		
		Files.move(tmpFile, target.resolve(INDICATOR_FILE), StandardCopyOption.REPLACE_EXISTING);
		
		return true;
	}
	
	private boolean writeUserData() throws IOException {
		// A plain HashMap copy is serialized, so readUserData gets a Map back; every value must be
		// Serializable or writeObject throws NotSerializableException.
		Map<String, Object> userData = new HashMap<>(ctx.getDataCtx().getUserData());
		// With no user data, false is returned and the folder is left untouched.
		if (userData.isEmpty())
			return false;
		
		Path tmpFile = Files.createTempFile(target, USER_DATA_FILE, ".tmp");
		try (OutputStream destination = Files.newOutputStream(tmpFile);
				ObjectOutputStream output = new ObjectOutputStream(destination);) {
			
			output.writeObject(userData);
		}
		
		Files.move(tmpFile, target.resolve(USER_DATA_FILE), StandardCopyOption.REPLACE_EXISTING);
		
		return true;
	}

	/**
	 * Parameters are unused: any filter change re-arms the write, which reads the current filter
	 * itself.
	 */
	private void filterChanged(ObservableValue<? extends Predicate> obs, Predicate oldValue, Predicate newValue) {
		filterTrigger.arm();
	}
	
	private void indicatorsChanged(SetChangeListener.Change<? extends Indicator> change) {
		indicatorTrigger.arm();
	}
	
	/**
	 * The change details are ignored; the writer snapshots the whole map each time.
	 */
	private void userDataChanged(MapChangeListener.Change change) {
		userDataTrigger.arm();
	}
}
