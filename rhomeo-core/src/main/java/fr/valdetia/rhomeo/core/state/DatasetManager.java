/*
 * Mirrors the session's data context and dataset into a backup folder and rebuilds them from it.
 * The context goes to context.json as JSON through Jackson, and the dataset goes to dataset.csv.
 * startSaving hooks listeners on the context references and the dataset items, and each change
 * arms a trigger that the state manager prepared around the matching write method. restoreStep
 * runs only while nothing is being saved. It reads the context before the dataset, because the CSV
 * decoder takes its row type from the restored context's protocol.
 */
package fr.valdetia.rhomeo.core.state;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DatasetManager implements StepStateManager{

	/**
	 * File names resolved inside the backup folder; the read and write methods share them.
	 */
	private static final String CONTEXT_FILE = "context.json";
	private static final String DATASET_FILE = "dataset.csv";
	
	@Autowired
	private Session session;

	@Autowired
	private StateManager manager;
	
	/**
	 * Backup folder; while it is null, restoreStep returns false and startSaving arms no initial
	 * write.
	 */
	private Path target;
	
	private DataContext context;
	private Dataset dataset;
	
	private final ObjectMapper jsonMapper = new ObjectMapper();
	
	/**
	 * Listeners are held in fields so removeListener gets the same instance addListener got, since
	 * evaluating a method reference twice may yield two distinct objects.
	 */
	private final InvalidationListener datasetListener;
	private final InvalidationListener contextListener = this::contextChanged;
	
	/**
	 * Non-null only between startSaving and stopSaving, alongside the watched context and dataset.
	 */
	private StateManager.Trigger contextTrigger;
	private StateManager.Trigger datasetTrigger;
	
	public DatasetManager() {
		datasetListener = this::datasetChanged;
	}
	
	@Override
	public WorkflowStep getStep() {
		return WorkflowStep.DATASET;
	}

	@Override
	public synchronized void setBackupFolder(Path toWriteInto) {
		this.target = toWriteInto;
	}

	@Override
	public synchronized void startSaving() {
		// Identity check: if the session still holds the very objects already watched, listeners
		// stay as they are.
		if (session.getDataContext() == context && session.getDataset() == dataset)
			return;
		
		// The session swapped its objects, so listeners on the old ones are detached before new
		// ones are attached.
		if (context != null || dataset != null)
			stopSaving();
		
		// Context first : the dataset is written using the context protocol.
		context = session.getDataContext();
		context.getReferences().addListener(contextListener);
		contextTrigger = manager.prepareTask(this::writeContext, "Data context state");
		// The first write is armed only when the file is missing; an existing file is kept until
		// the first change.
		if (target != null && !Files.exists(target.resolve(CONTEXT_FILE)))
			contextChanged(null);
		
		dataset = session.getDataset();
		dataset.getItems().addListener(datasetListener);
		datasetTrigger = manager.prepareTask(this::writeDataset, "Dataset state");
		if (target != null && !Files.exists(target.resolve(DATASET_FILE)))
			datasetChanged(null);
	}

	@Override
	@PreDestroy
	public synchronized void stopSaving() {
		// Released in reverse order of startSaving, and each part only if it was set, so a second
		// call does nothing.
		if (dataset != null) {
			datasetTrigger.close();
			dataset.getItems().removeListener(datasetListener);

			datasetTrigger = null;
			dataset = null;
		}
		
		if (context != null) {
			contextTrigger.close();
			context.getReferences().removeListener(contextListener);

			contextTrigger = null;
			context = null;
		}
	}
	
	@Override
	public boolean restoreStep() {
		// Restore must not overlap saving; callers stop saving before restoring.
		if (dataset != null || context != null)
			throw new IllegalStateException("Cannot restore dataset while backup is running !");
		
		if (target == null)
			return false;
		
		try {
			SerializableDataContext ctx = readContext();
			// A missing context file or a failed context restore ends here, before the dataset is
			// touched.
			if (ctx == null || !ctx.restoreDataContext(session))
				return false;
			
			List<? extends Statement> data = readDataset();
			// A missing dataset file still counts as success; read rows are appended to the
			// session's current items.
			if (data != null)
				session.getDataset().getItems().addAll(data);
			
			return true;
		} catch (Exception e) {
			StateManager.LOGGER.log(Level.WARNING, "Cannot restore dataset from folder "+target.toString(), e);
			return false;
		}
	}
	
	private SerializableDataContext readContext() throws IOException {
		Path ctxFile = target.resolve(CONTEXT_FILE);
		// A missing or unreadable file yields null rather than an exception.
		if (Files.isReadable(ctxFile))
			try (BufferedReader reader = Files.newBufferedReader(ctxFile, StandardCharsets.UTF_8)){
				return jsonMapper.readValue(reader, SerializableDataContext.class);
			}
		return null;
	}
	
	private List<? extends Statement> readDataset() throws IntrospectionException, IOException, ReflectiveOperationException {
		Path datafile = target.resolve(DATASET_FILE);
		
		if (Files.isReadable(datafile))
			return new CSVDecoder<>(datafile, session.getDataContext().getProtocol().getDataType(), StandardCharsets.UTF_8).decode();
		
		return null;
	}
	
	private boolean writeDataset() throws IOException, IntrospectionException {
		// Encoding to a temp file first means dataset.csv is replaced only once the full content
		// is written.
		Path tmpFile = Files.createTempFile("tmpDataset", ".csv");
		new CSVEncoder<>(tmpFile, context.getProtocol().getDataType(), StandardCharsets.UTF_8)
		.encode(dataset.getItems(), true);
		
		Files.move(tmpFile, target.resolve(DATASET_FILE), StandardCopyOption.REPLACE_EXISTING);
		
		return true;
	}
	
	private boolean writeContext() throws IOException {
		Path tmpFile = Files.createTempFile("tmpContext", ".json");
		SerializableDataContext ctx = SerializableDataContext.fromDataContext(context);
		try (BufferedWriter writer = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8)) {
			jsonMapper.writeValue(writer, ctx);
		}
		
		Files.move(tmpFile, target.resolve(CONTEXT_FILE), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
	
	/**
	 * The observable is ignored, so startSaving passes null to force the first write.
	 */
	private void contextChanged(Observable obs) {
		contextTrigger.arm();
	}
	
	private void datasetChanged(Observable obs) {
		datasetTrigger.arm();
	}

}
