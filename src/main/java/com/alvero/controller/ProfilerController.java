/*
 * Client side of a request/response protocol with a profiling agent reached over TCP at host:port.
 * Each operation wraps its request writing and reply reading in a ProfileAction and passes it to
 * execute. execute opens, uses and closes one socket per call, unless the calling thread already
 * holds streams in the thread-locals; runInAgent relies on this so that nested calls share one
 * socket. The constructor runs the handshake, initialize and a platform query on one such shared
 * socket, and caches the agent's identity, capabilities and session timestamp. Most replies begin
 * with a session timestamp that is compared with the one from the handshake, so a restarted agent
 * is detected. Listeners hear about status changes and disconnects.
 */
package com.alvero.controller;

import com.alvero.util.ChunkStats;
import com.alvero.util.LongHolder;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Holder;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.Assertions;
import com.alvero.api.ProbeActivityMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerController {
	/**
	 * Notified in registration order by notifyStatusChanged and notifyDisconnected; addListener
	 * rejects duplicates.
	 */
	private final ArrayList<HeapVisitor> listeners = new ArrayList<>();
	protected final String host;
	protected final int port;
	/**
	 * This and the final fields below it are filled once, from the handshake reply read in the
	 * constructor.
	 */
	private final @NotNull String hostId;
	private final long sessionTimestamp;
	private final @NotNull String sessionName;
	private final @NotNull String sessionNameTemplate;
	private final long capabilities;
	private final int pid;
	private final int agentBuild;
	private final @NotNull String agentVersion;
	private final @NotNull String agentOptions;

	public final @NotNull String platform;

	public @Nullable Object userData;
	public @Nullable Boolean optionalFlag;
	public @Nullable String displayName;

	/**
	 * Set when the agent reports a session timestamp different from the one received at connection.
	 */
	public boolean sessionChanged;

	/**
	 * Cached by readSampleCount, which only initialize calls, so it holds the value from the last
	 * initialize.
	 */
	private int sampleCount;
	/**
	 * Set by readMemoryStats during initialize; since the constructor calls initialize, it is
	 * non-null once construction completes.
	 */
	private HeapStats memoryStats;
	/**
	 * Refreshed only by getTriggers; setTriggers does not update it.
	 */
	private @NotNull String triggers = "";
	/**
	 * Set true at the end of the constructor and false by disconnect; no socket stays open between
	 * calls, so this is only a flag.
	 */
	private boolean connected;

	/**
	 * Streams of the socket that executeWithTimeout opened for the current thread, published only
	 * while that socket's action runs. Nested execute calls on the same thread find them and reuse
	 * the socket instead of opening another.
	 */
	private final ThreadLocal<DataOutputStream> outputStreams = new ThreadLocal<>();
	private final ThreadLocal<DataInputStream> inputStreams = new ThreadLocal<>();

	/**
	 * Sent to the agent by readEventTable and raised to one past the highest index received;
	 * starts at 32, the lowest accepted index.
	 */
	private int eventTableSize = 32;
	/**
	 * Holds event indices 32..127 at position index - 32, so 96 slots; an index never received
	 * stays null.
	 */
	private final @NotNull String[] eventTableDescriptions = new String[96];

	/**
	 * Filled by initialize with getSamplesSince(10000L); getCachedSamples never returns null.
	 */
	private Sample[/*n*/] cachedSamples;

	/**
	 * Set in the constructor from Settings, or from DEFAULT_TIMEOUT_MS when the setting is absent
	 * or not positive.
	 */
	private final int connectTimeoutMs;
	private final int readTimeoutMs;

	/**
	 * Last status reported by the agent, starting at 0; changed only through updateStatus, which
	 * notifies listeners.
	 */
	private long statusValue;

	/**
	 * Base for both defaults: connect timeout 10000 * 3 / 2 = 15000 ms, read timeout 10000 * 3 =
	 * 30000 ms.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 10000;


	/**
	 * One request/reply exchange on the given streams; any exception it throws is turned into a
	 * ProfilerException by executeWithTimeout.
	 */
	private interface ProfileAction {
		void perform(DataInputStream in, DataOutputStream out) throws IOException;
	}

	/**
	 * Builds an option string in the form that startAllocationRecording parses, e.g. (4096, 10,
	 * true) gives "sizeLimit=4096,recordEach=10,sampledStacks".
	 */
	public static @NotNull String formatAllocationOptions(int sizeLimit, int recordEach, boolean sampledStacks) {
		return "sizeLimit=" + sizeLimit + ",recordEach=" + recordEach + (sampledStacks ? ",sampledStacks" : "");
	}

	public @NotNull String getDisplayName() {
		// Falls back to host:port, e.g. "localhost:10001", when no display name was assigned.
		return (displayName != null) ? displayName : host + ":" + port;
	}

	public @NotNull String getDisplayNameShort() {
		return StringUtils.substringBefore(getDisplayName(), ':');
	}


	/**
	 * Validates the port before any network access, then performs the handshake. Values read
	 * inside the anonymous classes travel out through holders, because those classes cannot assign
	 * the final fields. Any failure surfaces as a ProfilerException, and no object is created.
	 */
	public ProfilerController(@NotNull String host, int port) {
		if (port < 1 || port > 65535) {
			throw new ProfilerException("Port number " + port + " is invalid. It must be in range 1-65535.");
		}

		this.host = host;
		this.port = port;

		// A setting of 0 or below, including the default 0 when it is absent, selects the fallback
		// of 15000 ms.
		int connectTimeout =  Settings.getInt("yk.controller.connect.timeout.ms", 0);
		this.connectTimeoutMs = connectTimeout > 0 ? connectTimeout : DEFAULT_TIMEOUT_MS * 3 / 2;

		int readTimeout = Settings.getInt("yk.controller.read.timeout.ms", 0);
		// The same rule applies to reads, with a fallback of 30000 ms.
		this.readTimeoutMs = readTimeout > 0 ? readTimeout : DEFAULT_TIMEOUT_MS *  3;

		final Holder<String> sessionNameHolder = new Holder<>();
		final Holder<String> sessionNameTemplateHolder = new Holder<>();
		final Holder<String> hostIdHolder = new Holder<>();
		final Holder<String> agentOptionsHolder = new Holder<>();
		final Holder<String> agentVersionHolder = new Holder<>();
		final Holder<String> platformHolder = new Holder<>();
		final LongHolder sessionTimestampHolder = new LongHolder();
		final LongHolder capabilitiesHolder = new LongHolder();
		// ChunkStats serves here only as an int holder, for the pid and the agent build.
		final ChunkStats pidHolder = new ChunkStats();
		final ChunkStats agentBuildHolder = new ChunkStats();

		// runInAgent keeps one socket open while its runnable runs, so the handshake, initialize
		// and the platform query all travel over the same connection.
		runInAgent(new Runnable() {
			public void run() {
				execute(new ProfileAction() {
					public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
						//write requests
						ProtocolIo.startRequest(dos, 102400);
						ProtocolIo.endRequest(dos);

						//read response
						ProtocolIo.readResponseStart(dis);

						int protocolVersion = ProtocolIo.readInt(dis);
						// The agent version is read before the version check so it can appear in
						// the incompatibility message.
						agentVersionHolder.set(ProtocolIo.readString(dis));

						// The protocol version must match exactly. Otherwise a capabilities long
						// and the session name are read on a best-effort basis into the exception;
						// any error while reading them is swallowed, so the ProfilerException
						// below is still thrown.
						if (protocolVersion != 20190410) {
							IncompatibleAgentException e = new IncompatibleAgentException();
							try {
								ProtocolIo.readLong(dis);
								e.agentSessionName = StringUtils.defaultIfEmpty(ProtocolIo.readString(dis), host + ":" + port);
							}
							catch (Throwable __) {}
							throw new ProfilerException(
								"Cannot connect to the profiled application.\n" +
									"The application has been started with incompatible profiler agent version:\n\n" +
									"Client version: Example Monitor 2021.6-b257\n" +
									"Agent version:  " + agentVersionHolder.get()
								, e
							);
						}

						// These reads must follow the agent's reply layout exactly: capabilities,
						// session name, name template, session timestamp, host id, options, pid,
						// build.
						capabilitiesHolder.set(ProtocolIo.readLong(dis));
						// The session name falls back to host:port and the template to
						// "{sessionname}-{date}" through defaultIfEmpty.
						sessionNameHolder.set(StringUtils.defaultIfEmpty(ProtocolIo.readString(dis), host + ":" + port));
						sessionNameTemplateHolder.set(StringUtils.defaultIfEmpty(ProtocolIo.readString(dis), "{sessionname}-{date}"));
						sessionTimestampHolder.set(ProtocolIo.readLong(dis));
						hostIdHolder.set(ProtocolIo.readString(dis));
						agentOptionsHolder.set(ProtocolIo.readString(dis));
						pidHolder.set(ProtocolIo.readInt(dis));
						agentBuildHolder.set(ProtocolIo.readInt(dis));
					}
				});
				// initialize runs before this.sessionTimestamp is assigned, so the field still
				// reads 0 and checkSessionTimestamp skips its comparison for these calls.
				initialize();
				platformHolder.set(invokeAgentCommand("d_get_platform"));
			}
		});

		// Reached only if the handshake succeeded, because runInAgent propagates any failure as an
		// exception.
		this.sessionName = sessionNameHolder.get();
		this.sessionNameTemplate = sessionNameTemplateHolder.get();
		this.hostId = hostIdHolder.get();
		this.capabilities = capabilitiesHolder.get();
		this.sessionTimestamp = sessionTimestampHolder.get();
		this.pid = pidHolder.get();
		this.agentBuild = agentBuildHolder.get();
		this.agentOptions = agentOptionsHolder.get();
		this.agentVersion = agentVersionHolder.get();
		this.platform = platformHolder.get();
		this.connected = true;
	}

	/**
	 * Refreshes every cached value in a fixed order and can be called again later. During
	 * construction, getStatus may notify listeners, but none are registered yet.
	 */
	public final void initialize() {
		getStatus();
		readSampleCount();
		readEventTable();
		readMemoryStats();
		getTriggers();
		cachedSamples = getSamplesSince(10000L);
	}

	public final @NotNull String getAgentOptions() {
		return agentOptions;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Idempotent: only the first call clears the flag and notifies listeners. It does not run the
	 * disconnect callbacks; runDisconnectCallbacks does that separately.
	 */
	public void disconnect() {
		if (!connected) {
			return;
		}
		connected = false;
		notifyDisconnected();
	}

	private void notifyDisconnected() {
		// The list size is read once, before the loop starts.
		for (int i = 0, size = listeners.size(); i < size; i++) {
			listeners.get(i).disconnected(this);
		}
	}

	/**
	 * Uses the ordinary read timeout.
	 */
	private void execute(@NotNull ProfileAction action) {
		executeWithTimeout(action, false);
	}

	/**
	 * A thread with no published streams gets a new socket, connected with connectTimeoutMs and
	 * given a read timeout. Its streams are published in the thread-locals for the duration of the
	 * action, then cleared and closed in nested finally blocks: input first, then output, then the
	 * socket. A thread that already has streams runs the action on them directly. Every Throwable
	 * is converted by toConnectionException.
	 */
	private void executeWithTimeout(@NotNull ProfileAction action, boolean longTimeout) {
		try {
			DataInputStream in = inputStreams.get();
			DataOutputStream out = outputStreams.get();

			boolean newConnection = in == null || out == null;

			if (newConnection) {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
				// The long timeout is four times the read timeout, computed in long arithmetic and
				// capped at Integer.MAX_VALUE so the int passed to setSoTimeout cannot overflow;
				// the 30000 ms default gives 120000 ms.
				s.setSoTimeout(longTimeout ? MathUtil.min((long) readTimeoutMs * 4, Integer.MAX_VALUE) : readTimeoutMs);

				try {
					out = new DataOutputStream(new BufferedOutputStream(wrapOutputStream(s.getOutputStream())));
					// Published before the action runs, so nested execute calls on this thread see
					// both streams and take the reuse branch.
					outputStreams.set(out);

					try {
						in = new DataInputStream(new BufferedInputStream(wrapInputStream(s.getInputStream())));
						inputStreams.set(in);

						try {
							action.perform(in, out);
						}
						finally {
							// Cleared before closing, so a later call on this thread opens a new
							// socket instead of reusing a closed stream.
							inputStreams.set(null);
							in.close();
						}
					}
					finally {
						outputStreams.set(null);
						out.close();
					}
				}
				finally {
					s.close();
				}
			}
			else {
				// reuse existing connection
				action.perform(in, out);
			}
		}
		catch (Throwable t) {
			// This also catches runtime exceptions thrown inside actions, such as
			// ProfilerException, which toConnectionException passes through unchanged.
			throw toConnectionException(t);
		}
	}

	/**
	 * Hook for subclasses to wrap the raw socket input below the buffering layer; by default the
	 * stream is returned as is.
	 */
	protected InputStream wrapInputStream(InputStream in) {
		return in;
	}

	/**
	 * Output counterpart of wrapInputStream, also applied below buffering.
	 */
	protected OutputStream wrapOutputStream(OutputStream out) {
		return out;
	}

	/**
	 * Checks are ordered: unknown host, then an existing ProfilerException returned as is, then an
	 * IOException whose message starts with refused or reset. Everything else, including
	 * ProcessChangedException and IncompatibleAgentException, becomes the generic message with the
	 * original kept as the cause.
	 */
	private @NotNull ProfilerException toConnectionException(@NotNull Throwable t) {
		if (t instanceof UnknownHostException) {
			return new ProfilerException("Cannot connect to host " + host);
		}
		if (t instanceof ProfilerException) {
			return (ProfilerException)t;
		}
		if (t instanceof IOException) {
			final String m = t.getMessage();
			// Thrown when there's no application listening at host:port
			if (m != null && (m.startsWith("Connection refused") || m.startsWith("Connection reset"))) {
				return new ProfilerException(
					"There's no application running at " + host + " with profiler agent configured to listen on port " + port
				);
			}
		}

		// others - generic error message about wrong host and port or incompatible versions
		return new ProfilerException(
			"There's no application running at " + host + " with profiler agent configured to listen on port " + port +
			"\nor profiler agent is incompatible with current version of profiler"
			, t
		);
	}

	public final @NotNull String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public @NotNull String getHostId() {
		return hostId;
	}

	/**
	 * Listeners are kept in registration order and receive status and disconnect notifications.
	 */
	public final void addListener(@NotNull HeapVisitor cl) {
		if (listeners.contains(cl)) {
			Assertions.fail();
		}
		listeners.add(cl);
	}

	public final void removeListener(@NotNull HeapVisitor cl) {
		listeners.remove(cl);
	}

	private void notifyStatusChanged(long oldStatus, long newStatus) {
		for (int i = 0, size = listeners.size(); i < size; i++) {
			listeners.get(i).statusChanged(this, oldStatus, newStatus);
		}
	}

	/**
	 * Always queries the agent. The reply's status goes through updateStatus, which notifies only
	 * on a change, and the refreshed cached value is returned.
	 */
	public final long getStatus() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100000);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				long newStatus = ProtocolIo.readLong(dis);
				updateStatus(newStatus);
			}
		});
		return statusValue;
	}

	public final long getCachedStatus() {
		return statusValue;
	}

	/**
	 * The first call starts from the initial 0, so any non-zero first status counts as a change
	 * from 0.
	 */
	private void updateStatus(long newStatus) {
		long oldStatus = statusValue;
		if (oldStatus == newStatus) {
			return;
		}
		statusValue = newStatus;
		notifyStatusChanged(oldStatus, newStatus);
	}

	public final long getSessionTimestamp() {
		return sessionTimestamp;
	}

	public final @NotNull String getSessionName() {
		return sessionName;
	}

	public final @NotNull String getSessionNameTemplate() {
		return sessionNameTemplate;
	}

	/**
	 * Accepts 4 with either or both of bits 0x20000 and 0x40000 set, plus exactly 12 and 4100. For
	 * example, 131076 (0x20004) and 262148 (0x40004) mask to 4 and pass, while 12 masks to 12 and
	 * needs its own case.
	 */
	private static boolean isValidMode(long mode) {
		return (mode & ~0x60000L) == 4L
			|| mode == 12L
			|| mode == 4100L
			;
	}

	/**
	 * The mode is validated before any connection, so an invalid mode throws
	 * IllegalArgumentException without network traffic. The request then carries the mode followed
	 * by the nullable filter.
	 */
	public final void startProfiling(final long mode, @Nullable final String hotspotFilter) {
		if (!isValidMode(mode)) {
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100301);
				ProtocolIo.writeLong(dos, mode);
				ProtocolIo.writeNullableString(dos, hotspotFilter);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void startSampling(final @Nullable String hotspotFilter) {
		startProfiling(4L, hotspotFilter);
	}

	public void startAsyncSamplingCpu(final @Nullable String hotspotFilter) {
		// 131076 is 0x20004, which isValidMode accepts through its masked check.
		startProfiling(131076L, hotspotFilter);
	}

	public void startSamplingWithOptions(final @Nullable String hotspotFilter) {
		// 262148 is 0x40004, which also masks to 4.
		startProfiling(262148L, hotspotFilter);
	}

	public void startTracing(final @Nullable String hotspotFilter) {
		startProfiling(12L, hotspotFilter);
	}

	public void startCallCounting() {
		startProfiling(4100L, null);
	}

	/**
	 * Uses the extended socket timeout. If the calling thread is already inside runInAgent, the
	 * outer socket's timeout applies instead.
	 */
	public final void retransformClassesLoadedBeforeAgentAttached() {
		executeWithTimeout(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105203);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		}, true);
	}

	public void stopCpuProfiling() {
		// Like the other argument-free commands below, this sends only the request code and reads
		// the header. A session mismatch raises ProcessChangedException, which reaches the caller
		// wrapped in a ProfilerException.
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100400);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void clearCpuData() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103700);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public final void startMonitorProfiling() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 102600);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void stopMonitorProfiling() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 102700);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public final void startStackTelemetry() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104300);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void stopStackTelemetry() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104400);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public final void startExceptionProfiling() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104500);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void stopExceptionProfiling() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104600);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void clearMonitorData() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103800);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void clearExceptions() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104200);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void setLogFilters(@NotNull List<? extends String> regexes) {
		// The filters travel as one newline-separated string.
		final String regexesLines = StringUtils.join(regexes, "\n", false);
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105800);
				ProtocolIo.writeString(dos, regexesLines);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public @NotNull String[/*n*/] getLogMessages() {
		final Holder<String[/*n*/]> lines = new Holder<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105900);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
				String linesString = ProtocolIo.readString(dis);
				// An empty reply maps to an empty array because "".split("\n") would yield one
				// empty element.
				lines.set(linesString.isEmpty() ? ArrayUtils.EMPTY_STRING_ARRAY : linesString.split("\n"));
			}
		});
		return lines.get();
	}

	/**
	 * Options are separated by commas or newlines, trimmed, and empty pieces are skipped. The last
	 * stack option wins. Defaults are recordEach 10, sizeLimit 4096 and mode 2. For example,
	 * "sampledStacks, recordEach=5" gives mode 8194, recordEach 5 and sizeLimit 4096. All parsing
	 * finishes before any connection is made.
	 */
	public void startAllocationRecording(@Nullable String optionsString) {
		int recordEveryNthAllocationRecord = 10;
		int sizeLimit = 4096;
		long mode = 2L;

		if (optionsString != null) {
			for (String chunk: optionsString.split("[\n,]")) {
				chunk = chunk.trim();
				if (chunk.isEmpty()) {
					continue;
				}
				if ("exactStacks".equals(chunk)) {
					mode = 2L;
				}
				else if ("sampledStacks".equals(chunk)) {
					mode = 8194L;
				}
				else if ("counting".equals(chunk)) {
					mode = 16386L;
				}
				else if (chunk.startsWith("sizeLimit=")) {
					Integer i = StringUtils.parseInteger(StringUtils.removePrefix(chunk, "sizeLimit="));
					if (i == null) {
						throw new IllegalArgumentException("invalid 'sizeLimit': should be a number");
					}
					sizeLimit = i.intValue();
				}
				else if (chunk.startsWith("recordEach=")) {
					Integer i = StringUtils.parseInteger(StringUtils.removePrefix(chunk, "recordEach="));
					if (i == null || i.intValue() < 0) {
						throw new IllegalArgumentException("invalid 'recordEach': should be a number >= 0");
					}
					recordEveryNthAllocationRecord = i.intValue();
				}
				else {
					throw new IllegalArgumentException("unexpected option '" + chunk + "'");
				}
			}
		}

		// Effectively final copies so the anonymous action can capture them.
		final int recordEveryNthAllocationRecordFinal = recordEveryNthAllocationRecord;
		final int sizeLimitFinal = sizeLimit;
		final long modeFinal = mode;

		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100106);
				// The order on the wire is recordEach, then sizeLimit, then mode.
				ProtocolIo.writeInt(dos, recordEveryNthAllocationRecordFinal);
				ProtocolIo.writeInt(dos, sizeLimitFinal);
				ProtocolIo.writeLong(dos, modeFinal);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void stopAllocationRecording() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100200);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public void clearAllocationData() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103900);
				ProtocolIo.endRequest(dos);
				readResponseHeader(dis);
			}
		});
	}

	public final @NotNull long[/*2*/] forceGc() {
		// Filled inside the action. Any failure propagates as an exception, so a returned array
		// always holds both values in reply order.
		final long[/*2*/] result = new long[2];
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 100500);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				result[0] = ProtocolIo.readLong(dis);
				result[1] = ProtocolIo.readLong(dis);
			}
		});
		return result;
	}

	public void message(@NotNull final String type, @NotNull final String text, @NotNull final String parameters) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104800);
				ProtocolIo.writeString(dos, type);
				ProtocolIo.writeString(dos, text);
				ProtocolIo.writeString(dos, parameters);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		});
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public @NotNull Sample[] getCachedSamples() {
		// Returns the shared empty array while no samples have been cached.
		return cachedSamples != null ? cachedSamples : Sample.EMPTY_ARRAY;
	}

	public boolean hasCapability(long capability) {
		// True when any bit of the argument is present in the handshake's capability mask, so a
		// multi-bit argument needs only one of its bits.
		return (capabilities & capability) != 0;
	}

	public boolean supportsExtendedSampling() {
		return hasCapability(1024L);
	}

	/**
	 * Null arguments are sent as empty strings. The agent may send any number of progress packets,
	 * each carrying a percent from 0 to 99 that is forwarded to the callback, before the reply.
	 * The socket timeout applies to each read, so the operation can run longer than the timeout as
	 * long as progress packets keep arriving.
	 */
	public final @NotNull String performLongOperation(final long options, @Nullable final String argument, @Nullable final String extraArgument, @Nullable final ProgressCallback progress) {
		final Holder<String> result = new Holder<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104006);
				ProtocolIo.writeLong(dos, options);
				ProtocolIo.writeString(dos, argument != null ? argument : "");
				ProtocolIo.writeString(dos, extraArgument != null ? extraArgument : "");
				ProtocolIo.endRequest(dos);
				int packetType;
				while (true) {
					packetType = ProtocolIo.readPacketType(dis, "Communication with the profiled application failed.\nThe profiled application has been started with profiler agent\nincompatible with the current version of the profiler.");
					if (packetType != ProtocolIo.PROGRESS) {
						break;
					}
					int percent = ProtocolIo.readInt(dis);
					// 100 is rejected here; completion is signalled only by the reply packet.
					if (percent < 0 || percent > 99) {
						throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Wrong percents: " + percent);
					}
					if (progress != null) {
						progress.setProgress(percent);
					}
				}
				// Any packet type other than progress or reply is rejected. For a reply, the
				// session timestamp is checked before the result string is read.
				if (packetType == ProtocolIo.REPLY) {
					checkSessionTimestamp(dis);
					result.set(ProtocolIo.readString(dis));
				}
				else {
					throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Unexpected packet type: " + packetType);
				}
			}
		});
		return result.get();
	}

	public final void fetchFile(@NotNull String path, @NotNull DataSink dataSink, boolean compressed) {
		if (compressed) {
			fetchCompressedFile(path, dataSink);
		}
		else {
			fetchUncompressedFile(path, dataSink);
		}
	}

	/**
	 * The declared length must be positive. Chunks are read into a 64 KiB buffer and passed to the
	 * sink along with the declared total. A stream that exceeds the length, or ends before
	 * reaching it, is rejected. Sink write errors are reported with the sink's file path.
	 */
	private void fetchUncompressedFile(@NotNull final String path, @NotNull final DataSink dataSink) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 101000);
				ProtocolIo.writeString(dos, path);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				long length = ProtocolIo.readLong(dis);
				long total = 0;
				if (length <= 0) {
					throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Wrong file length: " + length);
				}

				byte[] bytes = new byte[64 * 1024];
				int len;
				while ((len = ProtocolIo.readChunk(dis, bytes)) != -1) {
					if (total + len > length) {
						throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Too long stream");
					}
					total += len;
					try {
						dataSink.write(length, bytes, len);
					}
					catch (IOException e) {
						throw new ProfilerException("Error writing file " + dataSink.getFile().getAbsolutePath(), e);
					}
					// Stops as soon as the declared length has arrived, without another readChunk
					// call.
					if (total == length) {
						break;
					}
				}
				// For example, with a declared length of 100000, a stream that ends after 65536
				// bytes fails here with "Too short stream".
				if (total != length) {
					throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Too short stream");
				}
			}
		});
	}

	/**
	 * The data arrives as blocks, each a series of int-length-prefixed chunks ended by a zero
	 * length, in raw deflate format (Inflater(true), no zlib header). The inflater is reset per
	 * block, and blocks are read until the inflated total equals the declared length. Overruns and
	 * sink errors are reported as in the uncompressed path.
	 */
	private void fetchCompressedFile(@NotNull final String path, @NotNull final DataSink dataSink) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 101001);
				ProtocolIo.writeString(dos, path);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				long length = ProtocolIo.readLong(dis);
				long total = 0;
				if (length <= 0) {
					throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Wrong file length: " + length);
				}

				Inflater inflater = new Inflater(true);
				try {
					byte[] inBuffer = new byte[64 * 1024];
					byte[] outBuffer = new byte[2 * 64 * 1024];
					// This exit test is exact; an overshoot is caught by the "Too long stream"
					// check inside.
					while (total != length) {
						inflater.reset();
						int compressedChunkLength;
						while ((compressedChunkLength = ProtocolIo.readInt(dis)) != 0) {
							// Each compressed chunk must fit the 64 KiB input buffer.
							dis.readFully(inBuffer, 0, compressedChunkLength);
							inflater.setInput(inBuffer, 0, compressedChunkLength);
							try {
								int uncompressedChunkLength;
								// inflate returns 0 once it needs more input or the block ends,
								// which moves on to the next chunk length. The 128 KiB output
								// buffer is drained in as many passes as needed.
								while ((uncompressedChunkLength = inflater.inflate(outBuffer, 0, outBuffer.length)) != 0) {
									if (total + uncompressedChunkLength > length) {
										throw new ProfilerException("Communication with the profiled application failed.\nThe agent has returned incorrect data.", "Too long stream");
									}
									total += uncompressedChunkLength;
									try {
										dataSink.write(length, outBuffer, uncompressedChunkLength);
									}
									catch (IOException e) {
										throw new ProfilerException("Error writing file " + dataSink.getFile().getAbsolutePath(), e);
									}
								}
							}
							catch (DataFormatException e) {
								throw new ProfilerException("Error reading compressed data stream", e);
							}
						}
					}
				}
				finally {
					// Releases the inflater's native resources on every exit, including
					// exceptions.
					inflater.end();
				}
			}
		});
	}

	private void readMemoryStats() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104103);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				// The reply order is recordEach, then sizeLimit.
				int recordEach = ProtocolIo.readInt(dis);
				int sizeLimit = ProtocolIo.readInt(dis);

				memoryStats = new HeapStats(recordEach, sizeLimit);
			}
		});
	}

	public @NotNull HeapStats getMemoryStats() {
		return memoryStats;
	}

	/**
	 * The array is placed in the holder before it is filled, so if reading fails partway the
	 * caller holds an array with null entries. Records are stored from the last index down to 0,
	 * so the first record on the wire lands at classCount - 1. Each record holds thread id, name,
	 * nullable lock name, owner id, state, flag and stack frames.
	 */
	public void readClassDescriptors(final Holder<ClassDescriptor[]> result) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 101300);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				// A leading long in the reply is read and discarded.
				ProtocolIo.readLong(dis);
				int classCount = ProtocolIo.readCount(dis);

				ClassDescriptor[] classes = new ClassDescriptor[classCount];
				result.set(classes);
				for (int i = classCount - 1; i >= 0; i--) {
					long threadId = ProtocolIo.readLong(dis);
					String threadName = ProtocolIo.readString(dis);
					String lockName = ProtocolIo.readNullableString(dis);
					long lockOwnerId = ProtocolIo.readLong(dis);
					int state = ProtocolIo.readInt(dis);
					boolean selfReferencing = ProtocolIo.readBoolean(dis);

					int frameCount = ProtocolIo.readCount(dis);
					MemberDescriptor[] frames = new MemberDescriptor[frameCount];
					for (int j = 0; j < frameCount; j++) {
						String className = ProtocolIo.readString(dis);
						String methodName = ProtocolIo.readString(dis);
						String fileName = ProtocolIo.readNullableString(dis);
						int lineNumber = ProtocolIo.readInt(dis);
						frames[j] = new MemberDescriptor(className, methodName, fileName, lineNumber);
					}

					classes[i] = new ClassDescriptor(threadId, threadName, lockName, lockOwnerId, state, selfReferencing, frames);
				}
			}
		});
	}

	private void readSampleCount() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 101700);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
				sampleCount = ProtocolIo.readInt(dis);
			}
		});
	}

	/**
	 * Reads (index, description) pairs until -1. An index outside 32..127 raises IOException,
	 * which is then wrapped. eventTableSize grows to the highest index plus one, e.g. entries 32
	 * and 40 give 41, and later calls send that larger value.
	 */
	public void readEventTable() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104700);
				ProtocolIo.writeInt(dos, eventTableSize);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				while (true) {
					int tableIndex = ProtocolIo.readInt(dis);
					if (tableIndex == -1) {
						break;
					}
					if (tableIndex < 32 || tableIndex >= 128) {
						throw new IOException("Invalid table index: " + tableIndex);
					}
					eventTableDescriptions[tableIndex - 32] = ProtocolIo.readString(dis);
					eventTableSize = Math.max(eventTableSize, tableIndex + 1);
				}
			}
		});
	}

	public String getEventTableDescription(int eventIndex) {
		// Uses the same 32..127 range as readEventTable; returns null for an index the agent never
		// described.
		if (eventIndex < 32 || eventIndex >= 128) {
			throw new IllegalArgumentException("Invalid table index: " + eventIndex);
		}
		return eventTableDescriptions[eventIndex - 32];
	}

	public void advanceGeneration(@NotNull final String label) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 102301);
				ProtocolIo.writeString(dos, label);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		});
	}

	/**
	 * Sends an opening request, runs the runnable while this thread's streams are published so
	 * every execute it makes reuses the socket, then sends a closing request. No reply is read for
	 * either request here. If the runnable throws, the closing request is not sent and the socket
	 * is closed by executeWithTimeout.
	 */
	public void runInAgent(@NotNull final Runnable runnable) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103300);
				ProtocolIo.endRequest(dos);
				runnable.run();
				ProtocolIo.startRequest(dos, 103400);
				ProtocolIo.endRequest(dos);
			}
		});
	}

	/**
	 * After the mask, a value from reader.getField is written for each set bit, scanning bits 0 to
	 * 31 in ascending order; e.g. mask 0b101 writes fields 0 and 2. Bit 31 works too, since 1 <<
	 * 31 is non-zero when masked. The reader then parses the reply body itself.
	 */
	public void readFieldsMasked(final int mask, @NotNull final FieldReader reader) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103501);
				ProtocolIo.writeInt(dos, mask);

				for (int index = 0; index < 32; index++) {
					if ((mask & (1 << index)) != 0) {
						ProtocolIo.writeInt(dos, reader.getField(index));
					}
				}

				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
				reader.readFields(dis);
			}
		});
	}

	public @NotNull String getDatabaseStatistics() {
		final Holder<String> stats = new Holder<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 103600);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				stats.set(ProtocolIo.readString(dis));
			}
		});
		return stats.get();
	}

	/**
	 * Reads (name, mode) pairs until a null name and maps each mode number to the enum constant
	 * with that value; an unknown number is rejected. Builtin names ending in "Support", the
	 * builtin Messages probe and everything under the youmonitor and triggers prefixes are left
	 * out. A repeated name keeps its last mode.
	 */
	public @NotNull HashMap<String, ProbeActivityMode> getProbeActivityModes() {
		final HashMap<String, ProbeActivityMode> map = new HashMap<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 104900);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				while (true) {
					String probeName = ProtocolIo.readNullableString(dis);
					if (probeName == null) {
						break;
					}
					int modeValue = ProtocolIo.readInt(dis);
					ProbeActivityMode mode = null;
					for (ProbeActivityMode t: ProbeActivityMode.values()) {
						if (t.myValue == modeValue) {
							mode = t;
							break;
						}
					}
					if (mode == null) {
						throw new ProfilerException(
							"Communication failed.\nThe response contains incorrect data.", "Unexpected probe activity mode: " + modeValue
						);
					}
					if ((!probeName.startsWith("com.alvero.probes.builtin.") || !probeName.endsWith("Support"))
						&& !probeName.equals("com.alvero.probes.builtin.Messages")
						&& !probeName.startsWith("com.alvero.probes.youmonitor.")
						&& !probeName.startsWith("com.alvero.probes.triggers.")
					) {
						map.put(probeName, mode);
					}
				}
			}
		});
		return map;
	}

	/**
	 * Null keys and values are rejected before any network access, so nothing is sent for an
	 * invalid map. Entries follow the count in the map's iteration order.
	 */
	public void setProbeActivityModes(final HashMap<String, ProbeActivityMode> map) {
		for (Map.Entry<String, ProbeActivityMode> entry: map.entrySet()) {
			String probeName = entry.getKey();
			ProbeActivityMode mode = entry.getValue();
			if (probeName == null) {
				throw new IllegalArgumentException("the map contains null keys");
			}
			if (mode == null) {
				throw new IllegalArgumentException("the map contains null values");
			}
		}
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105000);
				ProtocolIo.writeCount(dos, map.size());
				for (Map.Entry<String, ProbeActivityMode> entry: map.entrySet()) {
					String probeName = entry.getKey();
					ProbeActivityMode mode = entry.getValue();
					ProtocolIo.writeString(dos, probeName);
					ProtocolIo.writeInt(dos, mode.myValue);
				}
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		});
	}

	/**
	 * Refreshes the cached trigger text that getCachedTriggers returns.
	 */
	public @NotNull String getTriggers() {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105400);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
				triggers = ProtocolIo.readString(dis);
			}
		});
		return triggers;
	}

	public @NotNull String getCachedTriggers() {
		return triggers;
	}

	/**
	 * The cached trigger text is not updated; call getTriggers to see the change.
	 */
	public void setTriggers(@NotNull final String triggerId, final boolean value) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105500);
				ProtocolIo.writeString(dos, triggerId);
				ProtocolIo.writeBoolean(dos, value);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		});
	}

	/**
	 * A null blob is written as a zero count, the same as an empty array on the wire.
	 */
	public void sendBlobs(@NotNull final byte[/*n*/][/*len*/] blobs) {
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105300);
				ProtocolIo.writeCount(dos, blobs.length);
				for (byte[] blob: blobs) {
					if (blob == null) {
						ProtocolIo.writeCount(dos, 0);
					}
					else {
						ProtocolIo.writeCount(dos, blob.length);
						ProtocolIo.writeBytes(dos, blob, blob.length);
					}
				}
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
			}
		});
	}

	public final @NotNull List<? extends TransferableSnapshot> getTransferableSnapshots() {
		final ArrayList<TransferableSnapshot> snapshots = new ArrayList<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105601);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);
				// Each record has five fields; the fifth, a long, is read and discarded.
				for (int n = ProtocolIo.readCount(dis); n > 0; n--) {
					String path = ProtocolIo.readString(dis);
					int index = ProtocolIo.readInt(dis);
					long time = ProtocolIo.readLong(dis);
					long size = ProtocolIo.readLong(dis);
					ProtocolIo.readLong(dis);
					snapshots.add(new TransferableSnapshot(path, index, time, size));
				}
			}
		});
		return snapshots;
	}

	/**
	 * The count is read as a plain int, so a zero or negative count yields an empty array.
	 */
	public @NotNull Sample[/*count*/] getSamplesSince(final long desiredStartTime) {
		final ArrayList<Sample> samples = new ArrayList<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 105700);
				ProtocolIo.writeLong(dos, desiredStartTime);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				for (int count = ProtocolIo.readInt(dis); count > 0; count--) {
					int threadId = ProtocolIo.readInt(dis);
					int stackId = ProtocolIo.readInt(dis);
					long timestamp = ProtocolIo.readLong(dis);
					samples.add(new Sample(threadId, stackId, timestamp));
				}
			}
		});
		return samples.toArray(Sample.EMPTY_ARRAY);
	}

	public final void clearCharts() {
		invokeAgentCommand("d_clear_charts");
	}

	public final @NotNull String getVmInfo() {
		return invokeAgentCommand("d_getVmInfo");
	}

	public final long getTotalCreatedObjectCount() {
		// A reply that cannot be parsed falls back to 0L through parseLong's default argument.
		return StringUtils.parseLong(invokeAgentCommand("d_get_total_created_object_count"), 0L);
	}

	public final long getTotalCreatedObjectSize() {
		return StringUtils.parseLong(invokeAgentCommand("d_get_total_created_object_size"), 0L);
	}

	/**
	 * Generic named command that returns a string; it is used for the platform, chart clearing, VM
	 * info and object totals.
	 */
	private @NotNull String invokeAgentCommand(@NotNull final String command) {
		final Holder<String> result = new Holder<>();
		execute(new ProfileAction() {
			public void perform(DataInputStream dis, DataOutputStream dos) throws IOException {
				ProtocolIo.startRequest(dos, 106000);
				ProtocolIo.writeString(dos, command);
				ProtocolIo.endRequest(dos);

				readResponseHeader(dis);

				result.set(ProtocolIo.readString(dis));
			}
		});
		return result.get();
	}

	public @NotNull String getAgentVersion() {
		return agentVersion;
	}

	public int getPid() {
		return pid;
	}

	public int getAgentBuild() {
		return agentBuild;
	}

	/**
	 * Kept apart from listeners; these run only through runDisconnectCallbacks, and disconnect
	 * does not call them.
	 */
	private final ArrayList<Runnable> disconnectCallbacks = new ArrayList<>();

	public void addDisconnectCallback(@NotNull Runnable r) {
		disconnectCallbacks.add(r);
	}

	public void removeDisconnectCallback(@NotNull Runnable r) {
		disconnectCallbacks.remove(r);
	}

	/**
	 * Each callback runs once, in insertion order, and the list is then emptied. A callback must
	 * not add or remove callbacks while they run, since the for-each over ArrayList fails fast.
	 */
	public void runDisconnectCallbacks() {
		for (Runnable r: disconnectCallbacks) {
			r.run();
		}
		disconnectCallbacks.clear();
	}

	/**
	 * Every ordinary reply begins with the response start followed by the session timestamp.
	 */
	private void readResponseHeader(@NotNull DataInputStream dis) throws IOException {
		ProtocolIo.readResponseStart(dis);
		checkSessionTimestamp(dis);
	}

	private void checkSessionTimestamp(@NotNull DataInputStream dis) throws IOException {
		// The timestamp is always consumed, even when the comparison is skipped, so the following
		// reads stay aligned.
		long timestamp = ProtocolIo.readLong(dis);
		// A zero field means no comparison: inside the constructor before assignment, or when the
		// agent reported 0 at the handshake.
		if (sessionTimestamp == 0) return;
		if (timestamp == sessionTimestamp) return;
		// The flag is set before throwing, so it stays visible after the exception has been
		// wrapped by toConnectionException.
		sessionChanged = true;
		throw new ProcessChangedException();
	}

	@Override
	public String toString() {
		return "ControllerImpl@" + Integer.toHexString(hashCode()) + "{" +
			host + ":" + port +
			" pid=" + pid +
			" agent=" + agentVersion +
			"}";
	}

	/**
	 * Carries the session name read from an incompatible agent; the handshake attaches it as the
	 * cause of its ProfilerException.
	 */
	public static class IncompatibleAgentException extends IOException {
		public @NotNull String agentSessionName = "";
		public IncompatibleAgentException() {
			super("The application has been started with incompatible profiler agent version");
		}
	}

	/**
	 * Receives file content in order: the declared total length, the buffer and the count of valid
	 * bytes. getFile is used in the shown code only to name the file in error messages.
	 */
	public interface DataSink {
		void write(long length, byte[] bytes, int count) throws IOException;
		File getFile();
	}

	/**
	 * Thrown by checkSessionTimestamp when a reply's timestamp differs from the handshake's.
	 */
	public static class ProcessChangedException extends IOException {
		public ProcessChangedException() {
			super("A different process is now listening at the same host:port. The profiled application likely restarted.");
		}
	}
}
