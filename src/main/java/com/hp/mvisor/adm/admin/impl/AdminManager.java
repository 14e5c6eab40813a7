package com.hp.mvisor.adm.admin.impl;

import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.ConfigFilter;
import com.hp.admin.dao.model.LdapProfileFilter;
import com.hp.admin.dao.model.OperatorFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.api.NotFoundException;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.admin.AnonymousLoginMode;
import com.hp.mvisor.common.admin.ExternalServerIntegration;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.LdapConnection;
import com.hp.mvisor.common.admin.Operator;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.CommandExecutor;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.FileHandler;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.RemoteCommandExecutor;
import com.hp.mvisor.misc.admin.AnonymousLoginModeDTO;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.ExternalServerIntegrationDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.LdapProfileDTO;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.admin.SnmpProfile;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointContext;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.udlast.user.ConnectionFailureException;
import com.hp.udlast.user.NetworkUser;
import com.hp.udlast.user.ProviderType;
import com.hp.udlast.user.QueryProvider;
import com.hp.udlast.user.UserGroup;
import com.hp.udlast.user.UserGroupDTO;
import com.hp.udlast.user.UserQueryService;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ResourceUtils;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.hp.util.json.JSON;
import com.hp.util.snmp.command.SnmpConnectionConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

@Component
@Service
public class AdminManager implements AdminService {
    /**
     * Cache of applications keyed by name; getL7App and getAllL7Apps read only this map.
     * loadDefaultApplications fills it at activation, and addL7App, removeL7App and importL7Apps
     * keep it in step with the store.
     */
    private Map<String, L7App> applications = new ConcurrentHashMap<>();
    /**
     * Cache of operators keyed by name, filled by addDefaultOperator; removeOperator decides
     * existence and the default flag from this map, not from the store.
     */
    private Map<String, Operator> operators = new ConcurrentHashMap<>();
    /**
     * SNMP profiles live only in this map and are not written to the store here, so only the
     * "Default" profile added by activate exists after a restart.
     */
    private Map<String, SnmpProfile> snmpConfigurations = new ConcurrentHashMap<>();
    /**
     * Users whose primary group still has to be fetched from the directory. addUser (for users in
     * the unknown group) and updateGroup add to it; the UserGroupUpdater thread is its only
     * consumer, so entries just accumulate while no updater is running.
     */
    private BlockingDeque<User> userQueue = new LinkedBlockingDeque<>();
    /**
     * Name of the LDAP profile last passed to addADServerConnectionProfile; LdapSessionMonitor
     * looks this profile up again on every round.
     */
    private String activeProfile = null;
    /**
     * One updater instance is shared: it is handed to every UserResolver and also called by
     * resolveUser for devices that need their owner resolved from their IP.
     */
    private EndpointOwnerUpdater epUpdater = new EndpointOwnerUpdater();

    /**
     * Directory query service; null until an LDAP profile is added or setUserQueryService is
     * called. The worker threads skip their directory work while it is null.
     */
    private UserQueryService adQueryService;

    /**
     * Bundle supplying the activation log line and the messages for refusing to delete default
     * operators and SNMP profiles.
     */
    private static final ResourceBundle RES = ResourceUtils.getBundledResource(
            AdminManager.class, "adminManager");

    private static final String MSG_ACTIVATE =
            RES.getString("msg_activate");
    
    /**
     * Threshold for treating the default applications as already loaded: with at least this many
     * applications in the store the bundled CSV is not imported again.
     */
    private static final int DEF_APP_COUNT = 10;
    /**
     * Static so that the static comparator factory can log through getLogger.
     */
    private static Logger log = MvisorLog.ADMIN.getLogger();
    /**
     * Loop condition of both worker threads. It is volatile because the executor threads read it
     * while disableADMonitoring clears it and enableADMonitoring sets it from other threads.
     */
    private volatile boolean isResolverActive = true;
    /**
     * Present only when the active LDAP profile asks for user-IP sync; while it is null,
     * resolveUser posts events for unknown-owned devices without a user and
     * EndpointOwnerUpdater.updateDeviceOwner(ep) returns at once.
     */
    private UserResolver usrResolve = null;

    /**
     * Dynamic mandatory references: the volatile fields let rebinding be seen by other threads,
     * and each unbind clears the field only when the unbound instance is still the current one.
     */
    @Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;

    @Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;
    @Reference(name = "EventService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile EventService eventService;

    @Reference(name = "SystemInformationService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile SystemInformationService siService;
    
    /**
     * Optional reference, so ns can be null; getNodeFromNodeManager, deleteEndPoint and logoffUser
     * check for that before asking for nodes.
     */
    @Reference(name = "NodeService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile NodeService ns;

    /**
     * Both executors are created by enableADMonitoring and shut down and cleared by
     * disableADMonitoring.
     */
    private ExecutorService userGroupResolver;
    private ExecutorService ldapSessionTracker;
    /**
     * Remote executor used to build the UserResolver; cleared whenever the resolver is shut down
     * so that the next profile creates one with its own credentials.
     */
    private CommandExecutor remoteCommandExec;

    /**
     * Name of the placeholder owner for devices with no known user. activate inserts this user
     * with the broadcast MAC, and listings, group sync and user deletion skip it.
     */
    private static String UNKNOWN_USER = "unknown";

    /**
     * Copy-on-write list, so postEndpointEvent can iterate while listeners are added or removed on
     * other threads without a ConcurrentModificationException.
     */
    private List<EndpointListener> listenersList = new CopyOnWriteArrayList<>();

    private LdapSessionMonitor ldapSessionMon = new LdapSessionMonitor();

    /**
     * "Anonymous" is the single user listed while anonymity is on; per-group users are named
     * ANONYMOUS_USER + "-" + group name, which makes ANONYMOUS_UNKNOWN_GROUP_USER the name for the
     * unknown group.
     */
    private static final String ANONYMOUS_USER = "Anonymous";
    private static final String ANONYMOUS_UNKNOWN_GROUP_USER = "Anonymous-unknown";
    /**
     * Config type under which the anonymity setting is stored as JSON; activate,
     * enableDisableAnonymityMode and getAnonymityMode all look it up by this type.
     */
    private static final String ANONYMITY_FILTER_TYPE = "anonymity";
    
    /**
     * Restored by activate from the stored config and switched by enableDisableAnonymityMode;
     * nearly every user and device path branches on it.
     */
    private boolean isAnonymityEnabled = false;
    
    private static final String UNKNOWN_GROUP = "unknown";
    
    /**
     * One or more ASCII letters or digits and nothing else; used to validate external-server API
     * keys.
     */
    private static final String NAMEREGEX = "^[a-zA-Z0-9]+$";

    /**
     * Sets the directory query service directly, without storing a profile or starting the
     * monitoring threads.
     */
    void setUserQueryService(UserQueryService us) {
        this.adQueryService = us;
    }

    protected void bindSystemInformationService(SystemInformationService sis) {
        this.siService = sis;
    }

    /**
     * Clears the field only when the unbound service is the one currently held, so a late unbind
     * of an old instance does not drop a newly bound one.
     */
    protected void unbindSystemInformationService(SystemInformationService
                                                          sis) {
        if (this.siService == sis) {
            this.siService = null;
        }
    }

    /**
     * Static accessor used by the static comparator below, which cannot reach an instance.
     */
    static Logger getLogger() {
        return log;
    }

    protected void bindMvDataStoreService(MvDataStoreService service) {
        dataStoreService = service;
        getLogger().info("bind to datastore service : admin");
    }

    protected void unbindMvDataStoreService(MvDataStoreService service) {
        if (dataStoreService == service) {
            dataStoreService = null;
        }
    }

    protected void bindMvQueryService(MvQueryService service) {
        queryService = service;
        getLogger().info("bind to query service : admin");
    }

    protected void unbindMvQueryService(MvQueryService service) {
        if (queryService == service) {
            queryService = null;
        }
    }

    protected void bindEventService(EventService service) {
       eventService=service;
       getLogger().info("bind to event service : admin");
    }
    
    protected void unbindEventService(EventService service) {
       if(eventService ==service){
          eventService=null;
       }
    }

    /**
     * Bind and unbind for the optional NodeService follow the same compare-before-clear rule as
     * the mandatory references.
     */
    void bindNodeService(NodeService nsrvc) {
        this.ns = nsrvc;
    }

    void unbindNodeService(NodeService ens) {
        if (ns == ens) this.ns = null;
    }

    @Override
    public User getUser(String name) {
        // Asks the store for an exact name match and then checks the name again in userExists; the
        // result is null when the query fails (getUserDTO returns null) or nothing matches.
        UserFilter filter = new UserFilter();

        filter.setUserNameCondition(new StringCondition(name,StringCondition.Mode.EQUAL));
        return userExists(getUserDTO(filter), name);
    }

    @Override
    public L7App getL7App(String name) {
        return applications.get(name);
    }

    @Override
    public Operator getOperator(String name) {
        return operators.get(name);
    }

    /**
     * Linear scan that returns the first DTO whose name equals the requested one with
     * case-sensitive String.equals; a null list yields null.
     */
    private User userExists(List<UserDTO> list, String user) {
        if (list != null) {
            for (UserDTO userDTO : list) {
                if (userDTO.name().equals(user))
                    return userDTO;
            }
        }

        return null;
    }

    /**
     * Adds the user to the database and, when its group is unknown, queues it
     * so that the group resolver can look up its primary group.
     */
    public void addUser(User user) {
        // USER_REQUEST_REST with no device means createOrUpdateDeviceForUser takes the default
        // branch of its switch and never reads the device argument. Only users still in the
        // unknown group are queued for a directory lookup of their primary group.
        addorUpdateUser(user,TrackUserEventType.USER_REQUEST_REST, null);
        if (user.group().groupName().equals(UNKNOWN_GROUP))
            userQueue.add(user);
    }

    /**
     * Synchronized on the instance, so the lookup-then-insert sequence of this method runs for one
     * caller at a time. The request type tells createOrUpdateDeviceForUser which fields to copy
     * from epDevice, which may be null only for types that copy nothing.
     */
    public synchronized void addorUpdateUser(User user, TrackUserEventType requestType,
            EndpointDevice epDevice) {
        log.debug("Add user {} {}", user.name(), user.mac());
        // With anonymity on, the real user is not stored: the MAC is attached to the
        // "Anonymous-unknown" user, and when the request names a known group, each device of that
        // user with the same MAC is moved by updateNetworkUser. For example, user alice in group
        // eng has her device first owned by Anonymous-unknown and then reassigned to
        // Anonymous-eng.
        if(isAnonymityEnabled){
            // The name is built from the constants, so it equals ANONYMOUS_UNKNOWN_GROUP_USER.
            User aUser = this.getUser(ANONYMOUS_USER + "-" + UNKNOWN_USER);
            try {
                log.info("persisting new user when anonymity enabled having mac, {}",
                        user.mac());
                createOrUpdateDeviceForUser((UserDTO) aUser, user.mac(), requestType,
                                epDevice);
                if(!user.group().groupName().equals(UNKNOWN_GROUP)){
                	// This name is not "Anonymous", so getEndPointDevices looks the devices up by
                	// that user's id rather than returning every owned device.
                	List<EndpointDevice> epList = getEndPointDevices(ANONYMOUS_UNKNOWN_GROUP_USER);
                	log.debug("End Point List Size {}", epList.size());
                	for(EndpointDevice ep:epList){
                		log.debug("Current EndPoint is {} {}", ep.mac().toString(), user.group().groupName());
                		if(ep.mac().equals(user.mac())){
                			updateNetworkUser(ep, user.name(), user.group().groupName());
                		}
                	}
                }
                this.eventService.postEventLog("Successfully added the anonymous user", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            } catch (Exception e) {
            	this.eventService.postEventLog("Error while adding the anonymous user", EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                log.error("error while updating user {}", e);
            }

        } else {
            // Without anonymity an existing user only gets the device attached and, for a known
            // group, its stored group updated when it differs; a new user is inserted first.
            UserDTO useDto = null;
            
            UserFilter filter = new UserFilter();

            filter.setUserNameCondition(new StringCondition(user.name(),StringCondition.Mode.EQUAL));
            List<UserDTO> dtoList = getUserDTO(filter);
            if (dtoList != null && dtoList.size() > 0) {   
            	// Only the first stored match is used as the owner.
            	createOrUpdateDeviceForUser(dtoList.get(0), user.mac(), requestType, epDevice);
            	if(!user.group().groupName().equals(UNKNOWN_GROUP)){
            		updateUserGroup((UserDTO)user, false);
            	}
                this.eventService.postEventLog("Successfully updated the user ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            } else {
                log.debug("persisting user, {} ", user.name());
                try {
                    // The DTO returned by the insert carries the store id and is passed on as the
                    // device owner, so the device row references the new user.
                    useDto = dataStoreService.execute(queryService.createAddUserQuery((UserDTO) user));
                    this.eventService.postEventLog("Successfully added the user ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                    createOrUpdateDeviceForUser(useDto, user.mac(), requestType, epDevice);
                } catch (Exception e) {
                	this.eventService.postEventLog("Error while adding the user ", EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                	log.error("error while adding user {}", e);
                }
            }
        }
    }

    /**
     * Finds the device by MAC and either creates it or updates it; a null MAC returns without any
     * change. A new device takes the given user as owner, while an existing one changes owner only
     * when its owner is unknown or when a named user claims it through a REST request.
     */
    private void createOrUpdateDeviceForUser(UserDTO user, MacAddress mac, TrackUserEventType requestType,
            EndpointDevice epDevice) {
        if (mac == null)
            return;

        List<EndpointDevice> epList = getEndPointDevices(mac);
        if (epList.size() == 0) {
            EndpointDevice ep = new EndpointDevice();
            ep.setDeviceOwner(user);
            ep.setMac(mac);

            // The request type decides which fields come from epDevice: fingerprinting gives the
            // node type, the controller gives IP and VLAN, fingerprint-over-REST gives node type
            // and IP, and every other type copies nothing.
            switch(requestType){ 
                case USER_REQUEST_FINGERPRINT: 
                    ep.setNodeType(epDevice.nodeType());
                    break;
                case USER_REQUEST_CONTROLLER:
                    ep.setIpAddr(epDevice.ip());
                    ep.setVlan(epDevice.getVlan());
                    break;
                case USER_REQUEST_FINGERPRINT_REST:
                    ep.setNodeType(epDevice.nodeType());
                    ep.setIpAddr(epDevice.ip());
                    break;
                default:
                    log.debug("Request neither from Node Manager nor from DHCP Finger Printing ");
            }

            try {

                dataStoreService.execute(queryService.createAddEndpointQuery(ep));
                // The event text depends on the source: REST-originated requests report the MAC as
                // added, the others as learned.
                if (requestType.equals(TrackUserEventType.USER_REQUEST_REST)
                        || requestType.equals(TrackUserEventType.USER_REQUEST_FINGERPRINT_REST)) {
                    this.eventService.postEventLog("Successfully added the MAC address " + mac.toString(), EventLogSeverity.INFO,
                            EventLogArea.CONFIGURATION);
                } else {
                    this.eventService.postEventLog("Successfully learned the MAC address " + mac.toString(), EventLogSeverity.INFO,
                            EventLogArea.CONFIGURATION);
                }
            } catch (Exception e) {
                this.eventService.postEventLog("Error while adding the MAC address " + mac.toString(), EventLogSeverity.ERROR,
                        EventLogArea.CONFIGURATION);
                log.error("Error while adding the endpoint: {}", e);
            }
        } else {
            // When several stored devices share the MAC, only the first one is updated.
            EndpointDevice ep = epList.get(0);

            // Replacing only the unknown owner keeps a device that is already claimed by a named
            // user with that user, unless the REST takeover below applies.
            if(ep.getDeviceOwner().name().equals(UNKNOWN_USER))
                ep.setDeviceOwner(user);

            switch(requestType){ 
                case USER_REQUEST_FINGERPRINT: 
                    ep.setNodeType(epDevice.nodeType());
                    break;
                case USER_REQUEST_CONTROLLER:
                    ep.setIpAddr(epDevice.ip());
                    ep.setVlan(epDevice.getVlan());
                    break;
                case USER_REQUEST_FINGERPRINT_REST:
                    ep.setNodeType(epDevice.nodeType());
                    ep.setIpAddr(epDevice.ip());
                    break;
                default:
                    log.debug("Request neither from Node Manager nor from DHCP Finger Printing ");
            }

            try {
                // Takeover: for a named user on a REST request, a device owned by someone else is
                // first written back to the unknown owner by deleteEndPoint (which can post a
                // removal event), then assigned to the new user, and a USER_DEVICE_ADDED event is
                // posted. A failed reset is logged and the takeover goes on.
                if (!user.name().equals(UNKNOWN_USER)) {
                    if(requestType.equals(TrackUserEventType.USER_REQUEST_REST) || requestType.equals(TrackUserEventType.USER_REQUEST_FINGERPRINT_REST)) {
                    	if(!user.name().equals(ep.getDeviceOwner().name())){
                    		try {
                    			deleteEndPoint(ep);
                    			log.debug("Setting Mac {} to unknown user", ep.mac().toString());
							} catch (Exception e) {
								log.error("Error while setting Mac {} to unknown user", ep.mac().toString());
								
							}
                		}
                        ep.setMac(mac);
                    	ep.setDeviceOwner(user);
                        EndpointEvent ev = new EndpointContext(user, ep, TrackUserEventType.USER_DEVICE_ADDED);
                        postEndpointEvent(ev);
                    }
                }
                // The update runs on every path through the existing-device branch, including when
                // no field changed.
                dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));
            } catch (Exception e) {
                this.eventService.postEventLog("Error while adding the MAC address " + mac.toString(), EventLogSeverity.ERROR,
                        EventLogArea.CONFIGURATION);
                log.error("Error while updating the endpoint: {}", e);
            }
        }
    }

    /**
     * Scans every node from NodeService and keeps those whose MAC matches. One match is returned
     * as is; with several, the list is sorted by location timestamp and the newest is taken, for
     * example timestamps 100 and 250 give the node at 250. No NodeService, no nodes or no match
     * gives null.
     */
    Node getNodeFromNodeManager(MacAddress mac) {
        Iterator<Node> nodes = this.ns == null ? null : this.ns.getNodes();

        if (isNull(nodes)) {
            return null;
        }

        List<Node> nodeList = new ArrayList<Node>();
        while (nodes.hasNext()) {
            Node nd = nodes.next();
            if (nd.mac().equals(mac)) {
                getLogger().debug("user-mac {}'s node found from flare={}", mac, nd);
                nodeList.add(nd);
            }
        }


        if (nodeList.size() == 1) {
            return nodeList.get(0);
        }

        if (nodeList.size() > 1) {
            Collections.sort(nodeList, getLatestNodeByTimestamp());
            return nodeList.get(nodeList.size() - 1);
        }

        getLogger().warn("unable to detect attachment point of user {}", mac);
        return null;
    }
    /**
     * Orders nodes by ascending location timestamp, which is why the caller takes the last
     * element; Long.compare avoids the overflow a subtraction could cause.
     */
    static Comparator<Node> getLatestNodeByTimestamp() {
        return new Comparator<Node>() {
            public int compare(Node n1, Node n2) {
                getLogger().debug("multiple node found from flare location1:" + " {} ts1: {} location2: {} ts2:{}",
                        new Object[] { n1.location(), n1.location().ts(), n2.location(), n2.location().ts() });
                return Long.compare(n1.location().ts(), n2.location().ts());
            }
        };
    }

    static boolean isNull(Object obj) {
        return (obj == null);
    }

    /**
     * Starts from an empty list so that a failing query returns an empty result; callers cannot
     * tell a store error from no match.
     */
    private List<EndpointDevice> getEndPointDevice(EndPointFilter epFilter) {
        List<EndpointDevice> epList = new ArrayList<>();
        try {
            ReadQuery<List<EndpointDevice>> rq = queryService.createFindEndpointQuery(epFilter,null);

            epList = dataStoreService.execute(rq);
            return epList;
        } catch (Exception e) {
            log.error("error while getting devices by owner", e);
            return epList;
        }

    }


    @Override
    public void addL7App(L7App l7App) {
        // The DTO built from the argument is used only when no application of that name exists;
        // otherwise it is replaced by the stored row.
        L7AppDTO appDto = new L7AppDTO(l7App.name(), l7App.isDefault());
        appDto.port(l7App.port())
                .networkProtocol(l7App.networkProtocol())
                .transportProtocol(l7App.transportProtocol());
        
        L7AppDTO dto = null;
        AppFilter filter = new AppFilter();
        filter.setNameCondition(new EqualityCondition(l7App.name(), EqualityCondition.Mode.EQUAL));
        
        // Updates in place when the name exists and inserts otherwise. The cache is changed only
        // after the store call succeeds, and store failures are reported as events and logs rather
        // than thrown.
        List<L7AppDTO> dtoList = getAppDTO(filter);
        if (dtoList != null && dtoList.size() > 0) {
            appDto = dtoList.get(0);
            List<DefaultMonitorConfig> tapConfigList = null;
            try {
                tapConfigList = getTapConfigForGivenApp(appDto.getId().getValue());
            } catch (Exception e) {
                log.error("Could not get the Configured Capture sessions: {}", e);
                // A failed capture-session lookup becomes a rejection, so an application is not
                // changed when its use cannot be checked.
                throw new UnsupportedOperationException("Could not get the Configured Capture sessions");
            }
            
            // Any capture-session (tap) configuration that references the application's id blocks
            // the update.
            if(tapConfigList != null && tapConfigList.size() > 0) {
                throw new UnsupportedOperationException("Application is configured in capture session");
            }
            
            log.info("ID to be udpate {}",appDto.getId().toString());
            // For a default application only the transport protocol is guarded; the port and
            // network protocol may still be changed.
            if(appDto.isDefault() && appDto.name().equals(l7App.name()) && !appDto.transportProtocol().equals(l7App.transportProtocol())) {
                throw new UnsupportedOperationException("Default application protocol cannot be modified");
            }
            // The new DTO reuses the stored id so the update hits the same row, and takes the
            // default flag from the stored row, so callers cannot turn an application into a
            // default one or back.
            dto = new L7AppDTO(l7App.name(), appDto.isDefault(), appDto.getId() );
            dto.port(l7App.port());
            dto.networkProtocol(l7App.networkProtocol());
            dto.transportProtocol(l7App.transportProtocol());
            try {
                dataStoreService.execute(queryService.createUpdateApplicationQuery(dto));
                this.eventService.postEventLog("Successfully updated the application "+l7App.name(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                applications.put(l7App.name(), dto);
            } catch (Exception e) {
                this.eventService.postEventLog("Error while updating the application "+l7App.name(), EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                log.error("unable to add app to db", e);
            }
            
        } else {
            try {
                dto = dataStoreService.execute(queryService.createAddApplicationQuery(appDto));
                this.eventService.postEventLog("Successfully added the application "+l7App.name(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                applications.put(l7App.name(), dto);
            } catch (Exception e) {
                this.eventService.postEventLog("Error while adding the application "+l7App.name(), EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                log.error("unable to add app to db", e);
            }
          
        }
        
        
    }

    @Override
    public void addOperator(Operator operator) {
        // Same update-or-insert pattern as applications: an existing operator keeps its id and
        // default flag and takes the new folder location and machine IP. Any exception is only
        // logged, and the cache is updated only when both store steps succeeded.
        OperatorDTO operatorDto = new OperatorDTO(operator.name(),
                operator.isDefault());
        operatorDto.folderLocation(operator.folderLocation());
        operatorDto.machineIp(operator.machineIp());
        OperatorDTO opeDto = null;
        try {
            OperatorFilter filter = new OperatorFilter();
            filter.setNameCondition(new EqualityCondition(operator.name(), EqualityCondition.Mode.EQUAL));
            List<OperatorDTO> dtoList = getOperatorDTO(filter);
            if (dtoList != null && dtoList.size()>0)
            {
                operatorDto=dtoList.get(0);
                log.info("ID to be udpate {}",operatorDto.getId().toString());
                opeDto = new OperatorDTO(operator.name(), operatorDto.isDefault(), operatorDto.getId());
                opeDto.folderLocation(operator.folderLocation());
                opeDto.machineIp(operator.machineIp());
                dataStoreService.execute(queryService.createUpdateOperatorQuery(opeDto));
            } else {
            	opeDto = dataStoreService.execute(queryService.createAddOperatorQuery(operatorDto));
            }
            operators.put(operator.name(), opeDto);
        } catch (Exception e) {
            log.error("unable to add app to db", e);
        }
    }

	/**
	 * Monitored-user rows referencing the user id; a non-empty result means the user takes part in
	 * a capture session.
	 */
	private List<MonitoredUsersDTO> getMonitoredUser(Long userId) throws Exception{
		MonitoredUsersFilter muFilter = new MonitoredUsersFilter();
		EqualityCondition<Long> userEqualityCondition = new EqualityCondition<Long>(userId,EqualityCondition.Mode.EQUAL);
		muFilter.setuserEqCondition(userEqualityCondition);
		return dataStoreService.execute(queryService.createFindMonitoredUsersQuery(muFilter,null));
	}
    
	/**
	 * Tap (capture-session) configurations referencing the application id; used by addL7App and
	 * removeL7App to block changes to applications in use.
	 */
	private List<DefaultMonitorConfig> getTapConfigForGivenApp(Long appId) throws Exception{
        MonitorConfigFilter filter = new MonitorConfigFilter();
        filter.setappEqCondition(new EqualityCondition(appId,
            EqualityCondition.Mode.EQUAL));
        return dataStoreService.execute(queryService.createFindTapConfigQuery(filter,null));
       
       
	}
    
    /**
     * Returns null on success and a message otherwise. It refuses while anonymity is on, reports a
     * missing user, and refuses a user referenced by a capture session; otherwise each of the
     * user's devices is handed back to the unknown user before the user row is deleted.
     */
    public String deleteUser(String name) {
        UserDTO userToDelete = null;
        String msg = null;
        UserFilter filter = new UserFilter();
        filter.setUserNameCondition(new StringCondition(name,StringCondition.Mode.EQUAL));
        List<UserDTO> dtoList = getUserDTO(filter);

        log.debug("name " + name);
        if(isAnonymityEnabled){
           msg= "Anonymous user deletion is not allowed when Anonymity mode is enabled.";
           return msg;
        }
        // Only the first match is deleted, and the user query has already run before the anonymity
        // check.
        if (dtoList != null && dtoList.size() > 0) {
            log.info("ID to be deleted {}",dtoList.size());
            log.info("ID to be deleted {}",dtoList.get(0).getId().toString());
            userToDelete = dtoList.get(0);
            try {
                List<MonitoredUsersDTO> moniteredUserList = getMonitoredUser(userToDelete.getId().getValue());
                log.info("While deleting the user:CaptureSessionConfigList "+(moniteredUserList != null ? moniteredUserList.size() : null));
                if(moniteredUserList == null || moniteredUserList.size() == 0){
                	// Devices are reset before the user row goes, so no device row is left
                	// pointing at a deleted owner.
                	List<EndpointDevice> epList = this.getEndPointDevices(name);
                	for(EndpointDevice ep:epList){
                		this.deleteEndPoint(ep);
                	}
                    dataStoreService.execute(queryService.createDeleteUserQuery(userToDelete.getId()));
                    this.eventService.postEventLog("Successfully deleted the user ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                }else{
                	msg = "User is configured in capture session.";
                }
               
            } catch (Exception e) {
            	this.eventService.postEventLog("Error while deleting the user ", EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                log.error("error while removing {}", e);
                msg = "Error while deleting the user.";
            }
        } else {
            log.info("dto list for user is empty");
            msg = "User not found";
        }

        return msg;

    }
        
    /**
     * A device can be deleted unless some monitored-user entry references a device with this MAC;
     * a null list counts as deletable.
     */
    private boolean isDeviceDeletable(MacAddress mac, List<MonitoredUsersDTO> list) {
		boolean delete = true;
		
		if (list != null) {
            for (MonitoredUsersDTO user : list) {
                if (user.endPointDevice() != null && user.endPointDevice().mac().equals(mac)) {
                    delete = false;
                }
            }
        }
		
		return delete;
    }
        
    /**
     * Does not remove the row: the device is rewritten with the unknown user as owner, keeping id,
     * MAC, IP, node type and VLAN. When NodeService knows a node for the device's IP and VLAN, the
     * switch id is recorded and a USER_DEVICE_REMOVED event is posted with the old owner before
     * the rewrite. Exceptions from the store reach the caller.
     */
    private void deleteEndPoint(EndpointDevice ep) throws Exception{
    	log.debug(" free to delete the mac "+ep.mac());
		Node n = ns == null ? null : ns.getNode(ep.ip(), SegmentId.valueOf(VlanId.valueOf(ep.getVlan())));
        if (n != null) {
            ep.setSeenOnSwitchId(n.location().elementId(),0);
            resolveUser(ep, TrackUserEventType.USER_DEVICE_REMOVED);
        }
        
        User unknowUser = this.getUser(UNKNOWN_USER);
        // The copy takes the existing id so the update replaces the same row instead of inserting
        // another.
        EndpointDevice epUpdate = new EndpointDevice(ep.getId());
        epUpdate.setDeviceOwner(unknowUser);
        epUpdate.setMac(ep.mac());
        epUpdate.setIpAddr(ep.ip());
        epUpdate.setNodeType(ep.nodeType());
        epUpdate.setVlan(ep.getVlan());

        dataStoreService.execute(queryService.createUpdateEndpointQuery(epUpdate));
        this.eventService.postEventLog("Successfully deleted the MAC address "+epUpdate.mac(), EventLogSeverity.INFO,
                EventLogArea.CONFIGURATION);
    }
    
	
    @Override
    public String deleteUser(String name,String mac) {
        String msg = null;
        try
        {
        	log.info(" trying to delete the mac "+mac);
        	User user = getUser(name);
        	// A user that does not exist makes this cast chain throw, which ends in the error
        	// message below.
        	List<MonitoredUsersDTO> monitoredUsers = getMonitoredUser(((UserDTO)user).getId().getValue());
            List<EndpointDevice> epList = this.getEndPointDevices(name);
            boolean macDeleted = false;
            for(EndpointDevice ep:epList){
             	log.info("Checkng the first end point:"+ep.mac()+" mac:"+mac);
            	if(ep.mac().toString().equals(mac)){
            		if(isDeviceDeletable(MacAddress.valueOf(mac), monitoredUsers)){
            			this.deleteEndPoint(ep);
                    	// The user row goes too only when this was the user's single device,
                    	// anonymity is off and the user has no monitored entries at all. For
                    	// example, a user with two devices keeps their row after the first
                    	// deletion because epList.size() is 2.
                    	if(epList.size() == 1 && !isAnonymityEnabled && monitoredUsers.size() == 0){ // last ep to delete as well
                    		log.info("free to delete the user . user will be deleted only if this is last device of that user and not part of device scope all session");
                    		dataStoreService.execute(queryService.createDeleteUserQuery(((UserDTO)user).getId()));
                    		this.eventService.postEventLog("Successfully deleted the user ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                    	}
                    	macDeleted = true;
                    	break;
            		}
            	}
              
            }
            // A MAC that belongs to none of the user's devices also ends here, with the
            // capture-session message.
            if(!macDeleted){
            	msg = "User Mac is configured in capture session.";
            }
         }
         catch(Exception e)
         {
        	 this.eventService.postEventLog("Error while deleting the MAC address "+mac, EventLogSeverity.ERROR,
                 EventLogArea.CONFIGURATION);
        	 log.error("error while removing {}", e);
             msg = "Error while deleting the user.";
             e.printStackTrace();
         }
        
        return msg;
    }
  
    
    
    
    /**
     * Throws UnsupportedOperationException for a missing application, a default one, one used by a
     * capture session, a failed lookup or a failed delete. On success the stored DTO is returned
     * and removed from the cache.
     */
    public L7AppDTO removeL7App(String name) {
        L7AppDTO apptoDelete = null;
        AppFilter filter = new AppFilter();
        filter.setNameCondition(new EqualityCondition(name, EqualityCondition.Mode.EQUAL));
        List<L7AppDTO> dtolist = getAppDTO(filter);
        log.info("name " + name);

        if (dtolist != null && dtolist.size() > 0) {
            log.info("ID to be deleted {}",dtolist.size());
            log.info("ID to be deleted {}",dtolist.get(0).getId().toString());
            apptoDelete = dtolist.get(0);
            
            if(apptoDelete.isDefault()) {
                throw new UnsupportedOperationException("Default application cannot be deleted");
            }
            
            List<DefaultMonitorConfig> tapConfigList = null;
            try {
                tapConfigList = getTapConfigForGivenApp(apptoDelete.getId().getValue());
            } catch (Exception e) {
                log.error("Could not get the Configured Capture sessions: {}", e);
                throw new UnsupportedOperationException("Could not get the Configured Capture sessions");
            }
            
            if(tapConfigList != null && tapConfigList.size() > 0) {
                throw new UnsupportedOperationException("Application is configured in capture session");
            }
            
            try {
                dataStoreService.execute(queryService.createDeleteApplicationQuery(apptoDelete.getId()));
                this.eventService.postEventLog("Successfully deleted the application : " + name, EventLogSeverity.INFO,
                        EventLogArea.CONFIGURATION);
                applications.remove(apptoDelete.name());
                return apptoDelete;
            } catch (Exception e) {
                this.eventService.postEventLog("Error while deleting the application : " + name, EventLogSeverity.ERROR,
                        EventLogArea.CONFIGURATION);
                log.error("Failed during application deletion: {}", e);
                throw new UnsupportedOperationException("Failed during application deletion");
            }
        } else {
            log.info("dto list for application is empty");
            throw new UnsupportedOperationException("Application not found");
        }

    }

    /**
     * Existence and the default flag come from the cache, not the store; the default operator is
     * refused with the bundled message, and an unknown name raises NotFoundException.
     */
    public Operator removeOperator(String name) {
        if (isOperatorExists(name)) {
            if (isDefaultOperator(name)) {
                throw new UnsupportedOperationException(RES.
                        getString("msg_delete_defaults_operator"));
            } else {
                try {
                    OperatorFilter filter = new OperatorFilter();
                    filter.setNameCondition(new EqualityCondition(name, EqualityCondition.Mode.EQUAL));
                    List<OperatorDTO> dtoList = getOperatorDTO(filter);
                    // When the store holds no such row, only the cache entry is removed and its
                    // value returned.
                    if (dtoList != null && dtoList.size()>0)
                    {

                        log.info("ID to be deleted {}",dtoList.get(0).getId().toString());
                        dataStoreService.execute(queryService.createDeleteOperatorQuery(dtoList.get(0).getId()));
                    }
                } catch (Exception e) {
                    log.error("unable to delete operator from db", e);
                    throw new UnsupportedOperationException("Failed during operator deletion");
                }
                return operators.remove(name);
            }
        } else {
            throw new NotFoundException("msg_op_does_exists");
        }

    }

    /**
     * While anonymity is on only users named exactly "Anonymous" are returned; otherwise every
     * stored user except the unknown placeholder.
     */
    public Set<User> getAllUsers() {
        Set<User> usrSet = null;
        if (this.isAnonymityEnabled) {
            UserFilter filter = new UserFilter();
            filter.setUserNameCondition(new StringCondition(ANONYMOUS_USER, StringCondition.Mode.EQUAL));
            List<UserDTO> dtoList = getUserDTO(filter);
            usrSet = new HashSet<User>(dtoList);
        } else {
            UserFilter filter = new UserFilter();
            filter.setUserNameCondition(new StringCondition(UNKNOWN_USER, StringCondition.Mode.UNEQUAL));
            List<UserDTO> dtoList = getUserDTO(filter);
            usrSet = new HashSet<User>(dtoList);
        }
        return usrSet;
    }

    @Override
    public Set<L7App> getAllL7Apps() {
        // Copies the cache into an unmodifiable snapshot, so later changes are not seen by the
        // caller.
        Set<L7App> appSet = new HashSet<L7App>(applications.values());
        return Collections.unmodifiableSet(appSet);
    }

    @Override
    public Set<Operator> getAllOperators() {
        Set<Operator> operSet = new HashSet<Operator>(operators.values());
        return Collections.unmodifiableSet(operSet);
    }

    @Override
    public void addSnmpProfile(SnmpProfile profile) {
        // A profile with the same name replaces the earlier one; the change lives only in memory.
        this.snmpConfigurations.put(profile.name(), profile);
    }

    @Override
    public SnmpProfile removeSnmpProfile(String name) {
        // The existence check is case-sensitive but the protection of the default profile ignores
        // case. For example, "Default" is refused, while "default" raises NotFoundException unless
        // a profile of exactly that name was added.
        if (isSnmpProfileExists(name)) {
            if (name.compareToIgnoreCase("Default") != 0) {
                return snmpConfigurations.remove(name);
            }
            throw new UnsupportedOperationException(RES.
                    getString("msg_delete_defined_snmp"));
        } else {
            throw new NotFoundException("msg_snmp_profile_does_exists");
        }
    }

    @Override
    public void importL7Apps(InputStream fileStream) throws Exception {
        try {
            // Imported applications are parsed with checkToDelete false, so none of them becomes a
            // default application.
            List<L7AppDTO> importList = parseApplicationCSVFileAsList(
                    fileStream,
                    false);
            // Each application enters the cache before its insert runs. The first exception ends
            // the loop, posts the failure event and is rethrown, leaving earlier applications
            // inserted.
            for (L7AppDTO app : importList) {
                this.applications.put(app.name(), app);
                dataStoreService.execute(queryService.createAddApplicationQuery(app));
                this.eventService.postEventLog("Successfully added the application "+app.name(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            }

            fileStream.close();
        } catch (Exception e) {
            this.eventService.postEventLog("Failed to import application ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            log.error("failed to import the specified L7Apps..", e);
            throw e;
        }

    }
    public void importUsers(InputStream fileStream) throws Exception {
        try {
            List<UserDTO> importList = parseUserCSVFileAsList(
                    fileStream);
            // Each user goes through addUser, so imported users get their device attached and are
            // queued for a group lookup just like a REST request.
            for (UserDTO user : importList) {
                addUser(user);
            }

            fileStream.close();
        } catch (Exception e) {
            this.eventService.postEventLog("Failed to import user ", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            log.error("failed to import the specified users..", e);
            throw e;
        }

    }

    /**
     * Each line after the header holds a user name and a MAC address, separated by a comma.
     */
    List<UserDTO> parseUserCSVFileAsList(InputStream is) {
        // The first line is dropped as a header. Lines are split on commas without any quote
        // handling; a rejected name skips the line, and a missing or unparsable second column is
        // logged and skipped. Extra columns are ignored. I/O errors return what was read so far,
        // while IllegalArgumentException is rethrown.
        List<UserDTO> record = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            br.readLine();
            String str;

            while ((str = br.readLine()) != null) {
                String[] tokens = str.split(",");
                if (validateUserName(tokens[0])) {
                    UserDTO user = new UserDTO();
                    user.name(tokens[0]);

                    try {
                        user.mac(MacAddress.valueOf(tokens[1]));
                    } catch (Exception ex) {
                        log.info("invalid mac {}", str);
                        continue;
                    }
                    record.add(user);
                }
            }

            br.close();
        } catch (FileNotFoundException e) {
            log.error("parsing issue file not found", e);
        } catch (IOException e) {
            log.error("parsing issue file not found", e);
        } catch (IllegalArgumentException e) {
            log.error("Invalid file content ", e);
            throw e;
        }
        return record;

    }

    /**
     * Exact, case-sensitive key lookup.
     */
    private boolean isSnmpProfileExists(String name) {
        return snmpConfigurations.keySet().contains(name);
    }

    @Override
    public Set<SnmpProfile> getAllSnmpProfiles() {
        Set<SnmpProfile> snmpProfiles = new HashSet<SnmpProfile>(snmpConfigurations.values
                ());
        return Collections.unmodifiableSet(snmpProfiles);
    }

    @Override
    public SnmpProfile getSnmpProfile(String name) {
        return snmpConfigurations.get(name);
    }

    /**
     * Empties the three caches without touching the store; activate refills them from the store.
     */
    void clearCache() {
        this.applications.clear();
        this.operators.clear();
        this.snmpConfigurations.clear();
    }


    @Activate
    void activate(Map<String, Object> properties) {
    	
    	// Working directory for log export; mkdir creates only the last level, and its result is
    	// only logged.
    	String consolidatedLogLocation = "/opt/sdn/virgo/work/nv/";
        
        File tempDir = new File(consolidatedLogLocation);
        boolean directoryCreationSuccess = false;
        if (!tempDir.exists()) 
        {
        	try
        	{
        		directoryCreationSuccess = tempDir.mkdir();
        	}
        	catch(Exception e)
        	{
        		getLogger().info("Unable to create the nv directory");
        	}	
            if(directoryCreationSuccess)
            {
            	getLogger().info("Successfully created the nv directory");            
            }
            else
            {
            	getLogger().info("Unable to create the nv directory");
            }
        }

        log.info(MSG_ACTIVATE);
        addDefaultOperator();
        addDefaultSnmpProfile();
        loadDefaultApplications();

        // Only the first stored profile is reactivated; addADServerConnectionProfile writes it
        // back to the store and starts the monitoring threads.
        List<LdapProfileDTO> profiles = getLdapProfileDTO(null);
        if(profiles != null && profiles.size()>0) {
            addADServerConnectionProfile(profiles.get(0));
        }
        
        User usr = getUser(UNKNOWN_USER);
        // When no user named "unknown" is found, one is inserted with the broadcast MAC; later
        // device resets in deleteEndPoint and deAnonymizeUsers assign devices to this user.
        if (usr == null || (!usr.name().equals(UNKNOWN_USER) && !usr.mac().equals(MacAddress.BROADCAST))) {
            User u = new UserDTO();
            u.name(UNKNOWN_USER)
                    .mac(MacAddress.BROADCAST);
            try {
                dataStoreService.execute(queryService.createAddUserQuery((UserDTO) u));
            } catch (Exception e) {
                log.error("error while adding default user {}", e);
            }
        }
        
        // Restore the anonymity mode from the stored configuration.
        List<ConfigDTO> configDTO = null;
        AnonymousLoginModeDTO dto = null; 
        ConfigFilter filter = new ConfigFilter();
        filter.setConfigTypeCondition(new EqualityCondition(ANONYMITY_FILTER_TYPE, EqualityCondition.Mode.EQUAL));
        try {
            configDTO = dataStoreService.execute(queryService.createFindConfigQuery(filter,null));
            // The content is the JSON written by enableDisableAnonymityMode, for example
            // {"anonymitymode":{"enabled":true}}; the flag is only ever set to true here and keeps
            // its default false otherwise.
            if(!configDTO.isEmpty()){
                String content = configDTO.get(0).content();
                dto = JSON.fromJson(content, AnonymousLoginModeDTO.class);
                if(dto.isAnonymousModeEnabled()){
                    this.isAnonymityEnabled = true;
                    log.debug("isAnonymityEnabled ? : "+this.isAnonymityEnabled);
                }
            }
        } catch (Exception e) {
            log.error("error while getting configuration by Type", e);
        }
    }

    @Deactivate
    void deactivate() {
        // Stops the user resolver and both directory threads first, then removes the whole export
        // working directory with any log files left in it.
        disableADMonitoring();
        String consolidatedLogLocation = "/opt/sdn/virgo/work/nv/";
        //Deleting temporary export NVlog data
        File deleteTempExportDirectory = new File(consolidatedLogLocation);
        
        if(deleteTempExportDirectory.exists()){
	        	try{
	        		FileHandler.deleteFolder(deleteTempExportDirectory);
	        	}catch(Exception e){
	        			log.info("Error while deleting the temporary nv directory");
	        	}
        }
    }

    void addDefaultSnmpProfile() {
        // Built-in SNMP v2 profile named "Default" with "public" for both community strings;
        // removeSnmpProfile refuses to delete it.
        SnmpConnectionConfiguration conConfig = SnmpConnectionConfiguration.
                forSnmpV2(3000, 3);
        SnmpProfile prof = SnmpProfile.
                createSnmpV1V2Profile("Default", conConfig, "public", "public");
        this.snmpConfigurations.put("Default", prof);
    }

    void addDefaultOperator() {	
    	// When the store already holds at least one operator, all of them are cached and nothing
    	// is created. A failed read is logged and returns null from getOperatorDTO, which leads to
    	// creating the default operator.
    	try {
            List<OperatorDTO> existingOperatorList = getOperatorDTO(null);
            if (existingOperatorList != null && existingOperatorList.size() >= 1) {
                log.info("Default operator already loaded");
                for (OperatorDTO dto : existingOperatorList) {
                    log.info("id added {}", dto.getId().toString());
                    this.operators.put(dto.name(), dto);
                }
                return;

            }
        } catch (Exception e1) {
            log.error("error while loading db ", e1);
        }

        try {
            // The default operator "sdn" gets the first non-loopback IPv4 address of this host, or
            // a null IP when there is none.
            List<IpAddress> ips = getSystemIpAddresses();
            IpAddress ip = ips.isEmpty() ? null : ips.get(0);
            Operator operator = new OperatorDTO(true);
            operator.name("sdn");
            operator.folderLocation("/home/sdn");
            operator.machineIp(ip);
            OperatorDTO opt = dataStoreService.execute(queryService.createAddOperatorQuery((OperatorDTO) operator));
            this.operators.put("sdn", opt);
        } catch (Exception e) {
            log.error("cannot load default operator", e);
        }
    }

    /**
     * Collects IPv4, non-loopback addresses of interfaces that are up, in the order the JVM
     * enumerates them; a SocketException yields whatever was collected, often an empty list.
     */
    private List<IpAddress> getSystemIpAddresses() {
        List<IpAddress> ipAddresses = new ArrayList<IpAddress>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        IpAddress ipAddress = IpAddress.valueOf(addresses.nextElement());
                        if (ipAddress.getFamily().equals(IpAddress.Family.IPv4) && !ipAddress.isLoopback()) {
                            ipAddresses.add(ipAddress);
                        }
                    }
                }
            }
        } catch (SocketException e1) {
            log.error("error while removing {}", e1);
        }
        return ipAddresses;
    }

    void loadDefaultApplications() {
        //addDefaultApps

        InputStream is = null;
        try {
            List<L7AppDTO> existingAppList = getAppDTO(null);
            // With at least DEF_APP_COUNT stored applications everything stored is cached and the
            // CSV is skipped; with fewer, for example 9, the bundled CSV is imported again.
            if (existingAppList != null && existingAppList.size() >= DEF_APP_COUNT) { //for 10 default data provided 
                log.info("Default apps already loaded");
                for (L7AppDTO dto : existingAppList) {
                    log.info("id added {}", dto.getId().toString());
                    this.applications.put(dto.name(), dto);
                }

                return;
            }
        } catch (Exception e1) {
            log.error("error while loading db ", e1);
        }

        try {
            is = this.getClass().getResourceAsStream("defaultApp.csv");
            // Defaults are parsed with checkToDelete true, so each becomes a default application;
            // the first failed insert ends the loop, and the stream is closed again in finally.
            List<L7AppDTO> defList = parseApplicationCSVFileAsList(is, true);
            for (L7AppDTO app : defList) {
               L7AppDTO appDto = dataStoreService.execute(queryService.createAddApplicationQuery(app));
               this.applications.put(app.name(), appDto);
            }

            is.close();
        } catch (Exception e) {
            log.error("cannot load default Apps", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("error while removing {}", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each line after the header holds the application name, transport protocol and port,
     * separated by commas.
     */
    List<L7AppDTO> parseApplicationCSVFileAsList(InputStream is,
                                                 boolean checkToDelete) {
        // The first line is dropped as a header; the columns are name, transport protocol and
        // port, and the network protocol is set to IPv4 for every row. checkToDelete becomes the
        // isDefault flag of each application. A row whose protocol or port does not parse, or that
        // has too few columns, is logged and skipped.
        List<L7AppDTO> record = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    Charset.forName("UTF-8")));
            br.readLine();
            String str;
            L7AppDTO app = null;
            while ((str = br.readLine()) != null) {
                String[] tokens = str.split(",");
                final String appName = tokens[0];
                // Validation trims the name but the application keeps the raw first token.
                if (validateName(appName)) {
                    try {
                        app = new L7AppDTO(tokens[0], checkToDelete);
                        app.transportProtocol(IpProtocol.valueOf(tokens[1]));
                        app.port(PortNumber.valueOf(tokens[2]));
                        app.networkProtocol(EthernetType.IPv4);

                    } catch (Exception e) {
                        log.info("invalid application {}", str);
                        continue;
                    }
                    record.add(app);
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            log.error("parsing issue file not found {}", e);
        } catch (IOException e) {
            log.error("parsing issue file not found {} ", e);
        } catch (IllegalArgumentException e) {
            log.error("Invalid file content {} ", e);
            throw e;
        }
        return record;

    }

    private boolean validateName(String name) {
        // A name must start with a letter or digit and may go on with letters, digits or hyphens
        // after trimming: "my-app" passes, while "-app" and "my_app" fail.
        Pattern p = Pattern.compile("[a-zA-Z0-9]+[a-zA-Z0-9-]*");
        Matcher m = p.matcher(name.trim());
        boolean b = m.matches();
        if (!b) log.info("Invalid Name {}", name);
        return b;
    }

    private boolean validateUserName(String name) {
        // Rejects blank names and names containing a forward or backward slash; spaces and any
        // other characters are accepted.
        if (name.trim().length() == 0 || name.contains("/") || name.contains("\\")) {
            log.error("Invalid Name {}", name);
            return false;
        }

        return true;
    }

    private boolean isDefaultOperator(String operatorName) {
        // Assumes the name is in the cache; removeOperator calls it only after isOperatorExists.
        return operators.get(operatorName).isDefault();
    }

    private boolean isOperatorExists(String operName) {
        return operators.keySet().contains(operName);
    }

    /**
     * A null filter returns all applications; on failure the error is logged and null returned, so
     * callers must check for null.
     */
    private List<L7AppDTO> getAppDTO(AppFilter filter) {
        try {
            return dataStoreService.execute(queryService.createFindApplicationQuery(filter, null));

        } catch (Exception e) {
            log.error("error while getting application by Name", e);
            return null;
        }
    }

    /**
     * A null filter returns all users; on a store error the method returns null rather than an
     * empty list.
     */
    private List<UserDTO> getUserDTO(UserFilter filter) {
        try {
            return dataStoreService.execute(queryService.createFindUserQuery(filter, null));

        } catch (Exception e) {
            log.error("error while getting user by Name", e);
            return null;
        }
    }

    /**
     * A null name means no filter and returns every stored LDAP profile; a store error gives null.
     */
    private List<LdapProfileDTO> getLdapProfileDTO(String filter) {
        try {
            LdapProfileFilter ldapfilter = null;
            if(filter!= null) {
                ldapfilter = new LdapProfileFilter();
                ldapfilter.setNameCondition(new EqualityCondition(filter, EqualityCondition.Mode.EQUAL));
            }
            return dataStoreService.execute(queryService.createFindLdapQuery(ldapfilter, null));

        } catch (Exception e) {
            log.error("error while getting user by Name", e);
            return null;
        }
    }

    /**
     * A null filter returns every operator; null is returned when the query fails.
     */
    private List<OperatorDTO> getOperatorDTO(OperatorFilter filter) {
        try {
            return dataStoreService.execute(queryService.createFindOperatorQuery(filter, null));

        } catch (Exception e) {
            log.error("error while getting operator by Name", e);
            return null;
        }
    }

    /**
     * "Anonymous", matched after trimming and ignoring case, returns every device whose owner is
     * not the unknown placeholder, which is the anonymity-mode view of all owned devices. Any
     * other name is resolved to a user and its devices are looked up by owner id. Missing users,
     * empty results and store errors all give an empty list.
     */
    public List<EndpointDevice> getEndPointDevices(String uLoginName) {

        EndPointFilter epFilter = new EndPointFilter();
        if(uLoginName.trim().equalsIgnoreCase(ANONYMOUS_USER)){
            List<EndpointDevice> knownOwnerEpList = new ArrayList<EndpointDevice>();
        	List<EndpointDevice> epList = null;
        	try {
        		epList = dataStoreService.execute(queryService.createFindEndpointQuery(null,null));
	        	if(epList != null && epList.size() > 0){
	        		for(EndpointDevice uep : epList){
	        			if(!uep.getDeviceOwner().name().trim().equalsIgnoreCase(UNKNOWN_USER)){
	        				knownOwnerEpList.add(uep);
	        			}
	        		}
	        		return knownOwnerEpList;
	        	}
            } catch (Exception e) {
                log.error("Error while getting all endpoint devices",e);
            }
        }else{
        UserDTO userUpdated = (UserDTO) getUser(uLoginName);

        if (userUpdated == null)
            return new ArrayList<EndpointDevice>();

        epFilter.setOwnerEqualityCondition(new EqualityCondition(userUpdated.getId().getValue(), EqualityCondition
                .Mode.EQUAL));

        List<EndpointDevice> epList = getEndPointDevice(epFilter);
        if (epList != null && epList.size() > 0) {
            return epList;
        }
      }
        return new ArrayList<EndpointDevice>();
    }

    /**
     * Looks devices up by the string form of the MAC; a null MAC or no match gives an empty list.
     */
    private List<EndpointDevice> getEndPointDevices(MacAddress mac) {

        EndPointFilter epFilter = new EndPointFilter();
        if (mac == null)
            return new ArrayList<EndpointDevice>();


        epFilter.setMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode
                .EQUAL));

        List<EndpointDevice> epList = getEndPointDevice(epFilter);
        if (epList != null && epList.size() > 0) {
            return epList;
        }
        return new ArrayList<EndpointDevice>();
    }

    /**
     * Asks the directory for the user's primary group; a connection failure gives null, and the
     * directory query service must already be set.
     */
    public UserGroup getPrimaryGroup(String uLoginName) {
        NetworkUser u = null;
        try {
            u = adQueryService.getUserDetails(uLoginName);
            return u.primaryGroup();
        } catch (ConnectionFailureException e) {
            log.error("unable to sync for {}  {}", uLoginName, e);
            return null;
        }
    }

    /**
     * Distinct groups of all stored users, the unknown placeholder included, deduplicated by the
     * HashSet.
     */
    public Set<UserGroup> getGroups() {
        Set<UserGroup> usrGroup = new HashSet<UserGroup>();

        List<UserDTO> udList = getUserDTO(null);


        for (UserDTO ud : udList) {
            usrGroup.add(ud.group());

        }
        return usrGroup;
    }

    void setCommandExecutor(CommandExecutor ex) {
        this.remoteCommandExec = ex;
    }

    @Override
	public boolean allowAddingLDAPProfile(LdapConnection profile) {
		
    	List<LdapProfileDTO> profileList = getLdapProfileDTO(null);
		if( profileList.size() == 0) {
			return true;
		} 
		
		if ((profileList.size() > 0) && (profileList.get(0).profileName().equals(profile.profileName()))) {
			return true;
		}
		return false;
	}
    
	public void addADServerConnectionProfile(LdapConnection profile) {
		
		if( !allowAddingLDAPProfile(profile)) {
			throw new NotFoundException("Only one LDAP Profile is allowed");
		}

		adQueryService = QueryProvider.getQueryService(ProviderType.AD, profile.connectionParam());
		activeProfile = profile.profileName();
		profile.connectionState(false);

        log.debug("User IP sync Status {}", profile.isUserIpSync());
        List<LdapProfileDTO> profileList = getLdapProfileDTO(profile.profileName());
		// An existing profile is updated under its stored id with the monitoring threads stopped
		// and then restarted; a new profile is inserted and the threads are started. Store errors
		// are reported but do not stop the rest of the setup.
		if(profileList != null && profileList.size() > 0) {
			LdapProfileDTO dt = new LdapProfileDTO(profileList.get(0).getId(), profile.profileName(), profile.connectionParam());	
            disableADMonitoring();
            try {
				dataStoreService.execute(queryService.createUpdateLdapQuery(dt));
				this.eventService.postEventLog("Successfully updated the LDAP profile "+profile.profileName(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
			} catch (Exception e) {
			    this.eventService.postEventLog("Error while updating the LDAP profile "+profile.profileName(), EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
				log.debug("Error while updating LdapProfile{}",e);
				log.error("Error while updating Ldap Profile");
			} 
            enableADMonitoring();
		} else {
			try {
				dataStoreService.execute(queryService.createAddLdapQuery((LdapProfileDTO) profile));
				this.eventService.postEventLog("Successfully added the LDAP profile "+profile.profileName(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
			} catch (Exception e) {
			    this.eventService.postEventLog("Error while adding the LDAP profile "+profile.profileName(), EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
			    log.error("Error while adding Ldap Profile");
				log.debug("error while adding LdapProfile{}",e);
			}
            enableADMonitoring();
		}
		 
        //if already configured then stop it
        if (this.usrResolve != null) {
            this.usrResolve.shutDown();
            this.usrResolve = null;
            this.remoteCommandExec = null;          
        }
         
        // A remote executor set through setCommandExecutor is kept when no resolver was running;
        // otherwise one is created with the profile's user name, password and server address.
        if (this.remoteCommandExec == null) {
            this.remoteCommandExec = new RemoteCommandExecutor(
                    profile.userName(),
                    profile.password(),
                    profile.serverAddress().toString());
        }
        
        // The resolver exists only when the profile asks for user-IP sync, and it receives the
        // cache refresh interval and the shared owner updater.
        if (profile.isUserIpSync()) {
            usrResolve = new UserResolver(
                    remoteCommandExec,
                    profile.userCacheRefreshInterval(),
                    epUpdater);
        }
    }

    /**
     * Worker run by enableADMonitoring that drains userQueue and writes each user's primary group
     * from the directory into the store.
     */
    private class UserGroupUpdater implements Runnable {

        @Override
        public void run() {
            while (isResolverActive && !Thread.currentThread()
                                                        .isInterrupted()) {
                try {
                    // Polling with a five-second timeout lets the loop recheck isResolverActive at
                    // least every five seconds; a timeout yields null and the round is skipped.
                    User usr = userQueue.poll(5, TimeUnit.SECONDS);
                    try {
                        // A user taken from the queue while no directory service is set is
                        // dropped, not put back.
                        if (adQueryService != null && usr != null) {
                        	
                        	// Under anonymity, devices of Anonymous-unknown with this user's MAC
                        	// are moved to the user's group user via a directory lookup, which
                        	// also deletes the real user row.
                        	if(isAnonymityEnabled){
                        		List<EndpointDevice> epList = getEndPointDevices(ANONYMOUS_UNKNOWN_GROUP_USER);
                            	log.debug("End Point List Size {}", epList.size());
                            	for(EndpointDevice ep:epList){
                            		log.debug("Current EndPoint is {}", ep.mac().toString());
                            		if(usr.mac().equals(ep.mac())){
                            			updateNetworkUser(ep, usr.name(), null);
                            		}
                            	}
                        	}
                        	
                            NetworkUser u = adQueryService.getUserDetails(usr.name());

                            UserDTO ur = (UserDTO) getUser(usr.name());

                            // The stored user gets the directory's primary group and is written
                            // back; any failure is logged and the next user is polled.
                            ur.group(u.primaryGroup());
                            dataStoreService.execute(queryService.createUpdateUserQuery(ur));
                        }
                    } catch (ConnectionFailureException e) {
                        log.debug("Unable to connect with the Active Direcotry to update the primary group {} ", e);
                        log.error("Unable to connect  with the Active Direcotry to update the primary group");
                    } catch (Exception e) {
                        log.debug("Unable to update the primary group information {} ", e);
                        log.error("Unable to update the primary group information");
                    }
                } catch (InterruptedException e) {
                    log.debug("Unable to update the primary group information {} ", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    public void synchronizeGroup(){
        // Queues every stored user except the unknown placeholder, so the UserGroupUpdater thread
        // refreshes their groups one by one.
        List<UserDTO> userList = getUserDTO(null);
        if (userList != null && userList.size() > 0) {
            for (UserDTO dt : userList) {
            	if(!dt.name().equals(UNKNOWN_USER)){
            		updateGroup(dt);
            	}
               
            }
        }
    }
    @Override
    public Set<User> getUserByGroups(String groupName) {
        // Filters getAllUsers by exact group name, so under anonymity only the "Anonymous" user is
        // considered.
        Set<User> userSet = getAllUsers();
        Set<User> filterSet = new HashSet<User>();
        for (User us : userSet) {
            if (us.group().groupName().equals(groupName)) {
                filterSet.add(us);
            }
        }

        return Collections.unmodifiableSet(filterSet);
    }

    public LdapConnection getADServerConnectionProfile(String profileName) {
        // Throws NotFoundException when no stored profile has exactly this name, including when
        // the store query fails.
        List<LdapProfileDTO> list = getLdapProfileDTO(profileName);
        if(list != null && list.size()>0 && list.get(0).profileName().equals(profileName)){
            return list.get(0);
        }
        throw new NotFoundException("Not Found");
    }

    public Set<LdapConnection> getADServerConnectionProfiles() {
        List<LdapProfileDTO> list = getLdapProfileDTO(null);
        if(list != null){
            return new HashSet<LdapConnection>(list);
        }
        return new HashSet<LdapConnection>();
    }

    @Override
    public LdapConnection removeLdapProfile(String profileName) {
    	 // The monitoring threads are stopped before the delete, but the directory query service
    	 // and active profile name stay set; the stored profile is returned even when the delete
    	 // fails.
    	 List<LdapProfileDTO> list = getLdapProfileDTO(profileName);
         if(list != null && list.size()>0 && list.get(0).profileName().equals(profileName)){
             try {
            	 disableADMonitoring();
                 dataStoreService.execute(queryService.createDeleteLdapQuery(list.get(0).getId()));
                 this.eventService.postEventLog("Successfully deleted the LDAP profile "+profileName, EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
             } catch (Exception e) {
                 this.eventService.postEventLog("Error while deleting the LDAP profile "+profileName, EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
            	 log.error("Unable to delete Ldap Profile ");
                 log.debug("Unable to delete Ldap Profile {}", e);
             }
             return list.get(0);
         }
    	 throw new NotFoundException("Not Found");
    }

    public void addListener(EndpointListener listener) {
        listenersList.add(listener);
    }

    public void removeListener(EndpointListener listener) {
        listenersList.remove(listener);
    }

    /**
     * Calls each listener in turn on the caller's thread; endpointAdded is the only callback,
     * whatever the event type, and an exception from one listener skips the ones after it.
     */
    void postEndpointEvent(EndpointEvent endpointContext) {
        if (!listenersList.isEmpty()) {
            for (EndpointListener listener : listenersList) {
                listener.endpointAdded(endpointContext);
            }
        }
    }

    /**
     * Devices owned by an anonymous user first go through the owner updater. A removal is then
     * posted with the current owner; a known owner gets its event directly; an unknown owner
     * produces an event with no user when no resolver exists, and otherwise is handed to the
     * updater, which posts USER_DEVICE_ADDED itself once it finds a user.
     */
    public void resolveUser(EndpointDevice ep, TrackUserEventType t) {
    	
    	if(ep.getDeviceOwner().name().equals(ANONYMOUS_USER) || ep.getDeviceOwner().name().equals(ANONYMOUS_UNKNOWN_GROUP_USER))
        	epUpdater.updateDeviceOwner(ep);
    	
    	if(t.equals(TrackUserEventType.USER_DEVICE_REMOVED)){
    		UserDTO ud = (UserDTO) ep.getDeviceOwner();
    		EndpointEvent ev = new EndpointContext(ud, ep, t);
        	postEndpointEvent(ev);
    	} else if (!ep.getDeviceOwner().name().equals(UNKNOWN_USER)) {
            try {
                UserDTO ud = (UserDTO) ep.getDeviceOwner();
                EndpointEvent ev = new EndpointContext(ud, ep, t);
                postEndpointEvent(ev);
            } catch (Exception e) {
                log.error("Error while posting the event:{}", e);
            }
        } else {
            if(usrResolve == null) { //Provision for handling user is present but no LDAP profile is defined
            	log.debug("Ldap profile is not defined to sync user group and user information");
            	EndpointEvent ev = new EndpointContext(null, ep, t);
                postEndpointEvent(ev);
            } else {
            	epUpdater.updateDeviceOwner(ep);
            }
        }
    }

    /**
     * Connectivity loop for the directory: testConnectivity sleeps the profile's interval after
     * each check, and any other exception, such as a missing active profile, is followed by a
     * 30-second pause before the next try.
     */
    class LdapSessionMonitor implements Runnable {

        @Override
        public void run() {
            while (isResolverActive && !Thread.currentThread()
                                                    .isInterrupted()) {
                try {
                   testConnectivity();
                } catch (Exception e2) {
                    log.error("Network Visualizer is unable to connect with active directory");
                    log.debug("Network Visualizer is unable to connect with active directory", e2);
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

        }
        void testConnectivity(){
            // The profile is read again every round, so a changed interval or a new active profile
            // applies at the next check.
            if (adQueryService != null) {
                LdapProfileDTO dt = (LdapProfileDTO) getADServerConnectionProfile(activeProfile);
                try {
                    // A successful group query counts as connected: the state is stored and an
                    // info event is posted at every interval.
                    adQueryService.getGroups();
                    dt.connectionState(true);
                    try {
                        dataStoreService.execute(queryService.createUpdateLdapQuery(dt));
                    } catch (Exception e) {
                        log.error("Unable to update Ldap profile");
                        log.debug("Unable to update Ldapprofile", e);
                    }
                    log.trace("ADserver is connected");
                    eventService.postEventLog("LDAP profile " + activeProfile + " is " +
                                    "connected to the Active Directory", EventLogSeverity.INFO,
                                    EventLogArea.CONFIGURATION);

                    // The interval is in minutes: 5 gives 5*60*1000 = 300000 ms; the 1000L makes
                    // the last step long arithmetic.
                    Thread.sleep(dt.sessionMonitorInterval()*60*1000L);

                } catch (ConnectionFailureException e) {
                    dt.connectionState(false);
                    try {
                        dataStoreService.execute(queryService.createUpdateLdapQuery(dt));
                    } catch (Exception e1) {
                        log.error("Unable to update Ldap profile");
                        log.debug("Unable to update Ldapprofile", e1);
                    }
                    log.trace("ADserver is disconnected");
                    eventService.postEventLog("LDAP profile " + activeProfile + " is " +
                            "disconnected from the Active Directory", EventLogSeverity.WARN,
                            EventLogArea.CONFIGURATION);
                    try {
                        Thread.sleep(dt.sessionMonitorInterval()*60*1000L);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Resolves owners of devices from their IP through the UserResolver, either for all
     * unknown-owned devices or for one device, creating users as needed and posting
     * USER_DEVICE_ADDED.
     */
    class EndpointOwnerUpdater {
        public void updateDeviceOwner() {
            // Bulk pass over the unknown user's devices; devices without an IP are skipped because
            // the resolver looks users up by IP string. This method relies on usrResolve being
            // set.
            List<EndpointDevice> epList = getEndPointDevices(UNKNOWN_USER);
            for (EndpointDevice ep : epList) {
                if (ep.ip() == null) {
                    continue;
                }
                String usrName = usrResolve.getUserName(ep.ip().toString());
                // Under anonymity a resolved user name only moves the device to that user's group
                // user; otherwise the user is looked up or created and becomes the owner.
                if(isAnonymityEnabled){
                	if(usrName!=null){
                		updateNetworkUser(ep, usrName, null);
                   }
                } else {
                	if (usrName != null) {
                        UserDTO udt = (UserDTO) getUser(usrName);
                        if (udt == null) {
                            // A new user gets its primary group from the directory before the
                            // insert; on failure the device is still assigned to the unsaved DTO.
                            udt = new UserDTO();
                            udt.name(usrName)
                                    .mac(ep.mac());
                            try {
                                NetworkUser u = adQueryService.getUserDetails(usrName);
                                udt.group(u.primaryGroup());
                                udt = dataStoreService.execute(queryService.createAddUserQuery(udt));
                            } catch (Exception e) {
                                log.error("Unable to add User to update the device owner");
                                log.debug("Unable to add User to update the device owner {}", e);
                            }
                        }

                        ep.setDeviceOwner(udt);
                        try {
                            EndpointDevice uep = dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));

                            EndpointEvent ev = new EndpointContext(udt, uep, TrackUserEventType.USER_DEVICE_ADDED);
                            postEndpointEvent(ev);
                        } catch (Exception e) {
                            log.error("Unable to update EndPointDevices");
                            log.debug("Unable to update EndPointDevices {}", e);
                        }
                    }	
                }
                
            }
            try {
                // Ends every bulk pass by queueing all stored users for a group refresh.
                syncGroups();
            } catch (Exception ex) {
                log.error("Failed to syncronize groups");
            }

        }
        public void syncGroups(){
            synchronizeGroup();
        }

        /**
         * Single-device variant; it returns at once without a resolver, and unlike the bulk pass
         * it creates missing users without asking the directory for their group.
         */
        public void updateDeviceOwner(EndpointDevice ep) {
            if (usrResolve == null) {
            	log.debug("Ldap profile is not defined to sync user group and user information");
                return;
            }

            String usrName = usrResolve.getUserName(ep.ip().toString());
            if(isAnonymityEnabled){
            	if(usrName != null){
            		updateNetworkUser(ep, usrName, null);
                }
            } else {
            	if (usrName != null) {
                    UserDTO udt = (UserDTO) getUser(usrName);
                    if (udt == null) {
                        udt = new UserDTO();
                        udt.name(usrName)
                                .mac(ep.mac());
                        try {
                            udt = dataStoreService.execute(queryService.createAddUserQuery(udt));
                        } catch (Exception e) {
                            log.error("Unable to add User to update the device owner");
                            log.debug("Unable to add User to update the device owner {}", e);
                        }
                    }
                    ep.setVlan(ep.getVlan());
                    ep.setDeviceOwner(udt);
                    try {
                        EndpointDevice uep = dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));

                        EndpointEvent ev = new EndpointContext(udt, uep, TrackUserEventType.USER_DEVICE_ADDED);
                        postEndpointEvent(ev);
                    } catch (Exception e) {
                        log.error("Unable to update EndPointDevices");
                        log.debug("Unable to update EndPointDevices {}", e);
                    }
                }	
            }
         	
        }
    }

    /**
     * The group is not updated here; the user is only queued for the UserGroupUpdater thread.
     */
    private void updateGroup(UserDTO dt) {
        userQueue.add(dt);
    }

    /**
     * Sets the flag before submitting so the new loops do not exit at once. Each call creates
     * fresh executors without shutting down earlier ones, so callers that restart monitoring call
     * disableADMonitoring first.
     */
    void enableADMonitoring() {
        isResolverActive = true;
        userGroupResolver = Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads("mvisor-user-group-resolver"));
        userGroupResolver.submit(new UserGroupUpdater());
        ldapSessionTracker = Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads("mvisor-ADconnection-mon"));
        ldapSessionTracker.submit(ldapSessionMon);
    }

    /**
     * The flag is cleared first so the loops exit; shutdownNow interrupts threads blocked in poll
     * or sleep, each executor gets up to five seconds, and the references are cleared even if a
     * thread has not finished.
     */
    void disableADMonitoring() {
        isResolverActive = false;
        if (usrResolve != null) {
            usrResolve.shutDown();
            usrResolve = null;
            remoteCommandExec = null;
        }
        if (userGroupResolver != null) {
            try {
                userGroupResolver.shutdownNow();
                userGroupResolver.awaitTermination(5, TimeUnit.SECONDS);
                
            } catch (InterruptedException e) {
                log.error("Error while shutting down usergroup resolverer ");
                log.debug("Error while shutting down usergroup resolverer {}",e);
            }
        }
        userGroupResolver = null;
        
        if (ldapSessionTracker != null) {
            try {
                ldapSessionTracker.shutdownNow();
                ldapSessionTracker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("Error while shutting down LdapSession Tracker ");
                log.debug("Error while shutting down LdapSession Tracker {}",e);
            }
        }
        ldapSessionTracker = null;
    }
    
    /**
     * Reads all agents and keeps those whose status is exactly "connected"; each other agent gets
     * a warning event. A failed read returns an empty list.
     */
    public List<DefaultAgent> getConnectedAgents() {

        List<DefaultAgent> defaultAgents = null;
        try {
            ReadQuery<List<DefaultAgent>> query = this.queryService.createFindAgentQuery(null, null);
            defaultAgents = dataStoreService.execute(query);
        } catch (Exception e) {
            log.error("error while fetching destinations");
            return new ArrayList<DefaultAgent>();
        }
        log.info("Number of existing destinations {}", defaultAgents.size());
        List<DefaultAgent> connectedAgentList = new ArrayList<DefaultAgent>();
        for (int i = 0; i < defaultAgents.size(); i++) {
            log.debug("Destination present in DB {}", defaultAgents.get(i).name());
            if (defaultAgents.get(i).status().equals("connected")) {
                log.info("Destination {} is in connected state", defaultAgents.get(i).name());
                connectedAgentList.add(defaultAgents.get(i));
            } else {
                this.eventService.postEventLog("Unable to export logs from destination "+defaultAgents.get(i).ip().toString(), EventLogSeverity.WARN,
                        EventLogArea.DESTINATION);
            }
        }
        return connectedAgentList;
    }
    
    /**
     * Uses the first system whose role reads "leader", ignoring case: its address when set and
     * non-empty, otherwise every local non-loopback IPv4 address. No leader gives an empty set.
     */
    public Set<IpAddress> getControllerIPs() {
    	Set<IpAddress> ips = new HashSet<IpAddress>();
        Collection<SystemInformation> syis = this.siService.getSystems();
        for (SystemInformation syi : syis) {
            if (syi.role().toString().equalsIgnoreCase("leader")) {
            	if (syi.address()!=null && !syi.address().toString().equals("")) {
            		ips.add(syi.address());
                    log.debug("ControllerIP addresses {}", syi.address().toString());
            	} else {
            		List<IpAddress> localIps = getSystemIpAddresses();
            		for (IpAddress ip : localIps) {
            			log.debug("ControllerIP addresses {}", ip.toString());
            			ips.add(ip);
                	}
            	}
                break;
            }
        }
        return ips;
    }
    
    /**
     * Removes the previous consolidated zip so exportLog's existence check reflects only the new
     * run.
     */
    protected void deleteExisitingLog( ){
    	String consolidatedLogBaseLocation = "/opt/sdn/virgo/work/nv/";
        File zipFile = new File(consolidatedLogBaseLocation + "NetworkVisualizerlog.zip");
        if (zipFile.exists()) {
            boolean consolidatedLogDelete = false;
            try {
                consolidatedLogDelete = zipFile.delete();
                if (consolidatedLogDelete) {
                    log.info("Deleted the last consolidated log from Virgo before creating the new one");
                } else {
                    log.info("Failed to delete the last consolidated log from Virgo before creating the new one");
                }
            } catch (Exception e) {
                log.error("Error while deleting the zip before creation");
            }
        }
    }
    
    protected void createAgentlogzips(List<DefaultAgent> connectedAgents){
        String agentBaseLocation = "/opt/sdn/networkvisualizer/agent";
        String consolidatedLogBaseLocation =  "/opt/sdn/virgo/work/nv/";
        // The set serves as a local-address test: add returns false for an agent IP already
        // present, such as a controller IP, and that agent's logs are zipped locally. Because add
        // also inserts the agent IP, a later agent with the same IP is treated as local too.
        Set<IpAddress> controllerIPs = this.getControllerIPs();
        for (int i = 0; i < connectedAgents.size(); i++) {
            String ip = connectedAgents.get(i).ip().toString();
            if(controllerIPs.add(connectedAgents.get(i).ip())){
            	String userName = connectedAgents.get(i).username();
                String password = "";
                log.info("Currently fetching log from destination IP {}", ip);
                // Remote agents go through decrypting the stored password, making the agent script
                // executable, creating the zip and downloading it; a failure in any of the first
                // three steps posts a warning and moves on to the next agent.
                try {
                    password = Crypto.decrypt(connectedAgents.get(i).password());
                } catch (Exception e) {
                    this.eventService.postEventLog("Due to authentication error, unable to export logs from destination "+ip, EventLogSeverity.WARN,
                            EventLogArea.DESTINATION);
                    log.error("Error while decrypting the password for destination {}", ip);
                    continue;
                }
                CommandExecutor cexe = new RemoteCommandExecutor(userName, password, ip);

                try {
                    String cmd = "sudo chmod +x " + agentBaseLocation + "/conf/agentzip.sh";
                    cexe.executeCommand(cmd);

                } catch (Exception e) {
                	this.eventService.postEventLog("Due to permission problem, unable to export logs from destination "+ip, EventLogSeverity.WARN,
                            EventLogArea.DESTINATION);
                    log.error("Unable to execute command to change permission for destination {}",ip);
                    continue;
                }

                try {

                    String zipcmd = "sudo " + agentBaseLocation + "/conf/" + "agentzip.sh" + " " + ip + " " + "create";
                    cexe.executeCommand(zipcmd);
                } catch (Exception e) {
                	this.eventService.postEventLog("Unable to create the log zip file for destination "+ip, EventLogSeverity.WARN,
                            EventLogArea.DESTINATION);
                    log.error("Unable to execute command to create zip file for destination {}",ip);
                    continue;
                }

                try {
                    String zipFilename = ip + ".zip";
                    boolean state = cexe.downLoadFile(zipFilename, "/tmp/nvAgentLog/");
                    log.info("Log file downloaded from destination {} : {}",ip, state);
                } catch (Exception e) {
                	this.eventService.postEventLog("Unable to download the log file from destination "+ip, EventLogSeverity.WARN,
                            EventLogArea.DESTINATION);
                    log.error("Error while downloading the log file from destination {}",ip);
                }            	
            } else {
                log.info("Currently fetching log from local destination");
                FileHandler.zipFolder(agentBaseLocation+"/logs", consolidatedLogBaseLocation + ip + ".zip");
            }
        }
    }
    
    /**
     * Unzips each agent's zip into agentlogs/<ip>/, zips the controller logs and unzips them into
     * controllerLogs/, then zips the whole folder into the final file; the first exception ends
     * the remaining steps.
     */
    protected void createConsolidatedLogZip(List<DefaultAgent> connectedAgents){
    	String controllerBaseLocation = "/opt/sdn/virgo";
        String consolidatedLogBaseLocation =  "/opt/sdn/virgo/work/nv/";
    	String consolidatedLogFolderLocation = consolidatedLogBaseLocation + "NetworkVisualizerConsolidatedLog";
        try {
            for (int i = 0; i < connectedAgents.size(); i++) {
                String sourceZip = connectedAgents.get(i).ip().toString();
                String destinationPath = consolidatedLogFolderLocation + "/agentlogs/" + connectedAgents.get(i).ip().toString() + "/";
                FileHandler.unZip(consolidatedLogBaseLocation + sourceZip + ".zip", destinationPath);
            }
            FileHandler.zipFolder(controllerBaseLocation + "/serviceability/logs", consolidatedLogBaseLocation + "controllerLog.zip");
            FileHandler.unZip(consolidatedLogBaseLocation + "controllerLog.zip", consolidatedLogFolderLocation + "/controllerLogs/");
            FileHandler.zipFolder(consolidatedLogFolderLocation, consolidatedLogBaseLocation + "NetworkVisualizerlog.zip");
        } catch (Exception e) {
            log.error("Error while creating the consolidated log zip");
        }
    }
    
    @Override
    public boolean exportLog() {
    	
        boolean zipCreation = false;
        this.eventService.postEventLog("Started exporting the consolidated log file", EventLogSeverity.INFO,
                EventLogArea.DESTINATION);

        String consolidatedLogBaseLocation =  "/opt/sdn/virgo/work/nv/";

        try
		{
			this.deleteExisitingLog();
		}
        catch ( Exception e)
		{
        	     log.error("Error while deleting the zip before creation");
		}
         
    	List<DefaultAgent> connectedAgents = this.getConnectedAgents();
    	log.debug("Number of Connected Destinations {}", connectedAgents.size());        
        try
        {
        	this.createAgentlogzips(connectedAgents);
        }
        catch(Exception e)
        {
            log.error("Error while fetching the destination logs");
        }
        try {
            this.createConsolidatedLogZip(connectedAgents);
            File consolidatedZipFile = new File(consolidatedLogBaseLocation + "NetworkVisualizerlog.zip");
            if (consolidatedZipFile.exists()) {
                zipCreation = true;
            }
        } catch( Exception e){
            log.error("Error while adding files in consolidated log");
        }
        
        finally{
            FileHandler.removeTempFiles(connectedAgents, consolidatedLogBaseLocation);
        }

        return zipCreation;
    }  

    public void enableDisableAnonymityMode(AnonymousLoginMode networkLoginModeConfig) {
        boolean anonymityConfigExists = false;
        // For example, enabling stores {"anonymitymode":{"enabled":true}}, which activate and
        // getAnonymityMode read back with JSON.fromJson.
        String content = "{\"anonymitymode\":{\"enabled\":" + networkLoginModeConfig.isAnonymousModeEnabled() + "}}";
        boolean anonymityEnabled = networkLoginModeConfig.isAnonymousModeEnabled();
        // The in-memory flag changes before the stored config, so other paths switch behaviour at
        // once even if the store update fails.
        this.isAnonymityEnabled = networkLoginModeConfig.isAnonymousModeEnabled();
        log.debug("pushing config-isAnonymityEnabled?: "+this.isAnonymityEnabled);
        
        ConfigDTO configdto = new ConfigDTO();
        configdto.type(ANONYMITY_FILTER_TYPE);
        configdto.content(content);
        ConfigDTO dto = null;
        ConfigFilter anonymityConfigFilter = new ConfigFilter();
        anonymityConfigFilter.setConfigTypeCondition(new EqualityCondition(ANONYMITY_FILTER_TYPE, EqualityCondition.Mode.EQUAL));
        List<ConfigDTO> dtoList = getConfigDTO(anonymityConfigFilter);
        // The first stored row of this type is updated under its id; without one a new row is
        // inserted.
        if (!dtoList.isEmpty()) {
        	anonymityConfigExists = true;
        	configdto = dtoList.get(0);
        }

        if (!anonymityConfigExists) {
            try {
                dataStoreService.execute(queryService.createAddConfigQuery(configdto));
                log.debug("Added new anonymity type config to config db");
            } catch (Exception e) {
                log.error("Error while adding anonymityConfig in configuration table");
            } 
        } else {
            log.info("ID {}",configdto.getId().toString());
            dto = new ConfigDTO(configdto.getId());
            dto.type(ANONYMITY_FILTER_TYPE);
            dto.content(content);
            try {
                dataStoreService.execute(queryService.createUpdateConfigQuery(dto));
                log.debug("Updated anonymity type config in config db");
            } catch (Exception e) {
                log.error("Error while updating anonymityConfig in configuration table");
            }  
        }
        
        // Enabling first inserts the single "Anonymous" user with the broadcast MAC, then converts
        // real users to group users; disabling undoes the conversion. Setting the same value again
        // runs the conversion again.
        if (anonymityEnabled) {
            UserDTO usr = new UserDTO();
            usr.name(ANONYMOUS_USER)
               .mac(MacAddress.BROADCAST);
            try {
                usr.name(ANONYMOUS_USER);
                dataStoreService.execute(queryService.createAddUserQuery(usr));
                log.debug("Added new 'Anonymous' user");
            } catch (Exception e) {
                log.error("error while adding anonymous user", e);
            }
        }
        
        if(this.isAnonymityEnabled){
            updateNetworkConfigOnAnonymize();
            this.eventService.postEventLog("Anonymity mode enabled.", EventLogSeverity.INFO,
                    EventLogArea.CONFIGURATION);
        }
            
        if(!this.isAnonymityEnabled){
            deAnonymizeUsers();
            this.eventService.postEventLog("Anonymity mode disabled.", EventLogSeverity.INFO,
                    EventLogArea.CONFIGURATION);
        }
    }
    
    @Override
    public AnonymousLoginMode getAnonymityMode() {
        AnonymousLoginModeDTO dto = new AnonymousLoginModeDTO();
        ConfigFilter filter = new ConfigFilter();
        filter.setConfigTypeCondition(new EqualityCondition(ANONYMITY_FILTER_TYPE, EqualityCondition.Mode.EQUAL));
        List<ConfigDTO> dtoList = getConfigDTO(filter);
        if (dtoList != null && !dtoList.isEmpty()) {
            String content = dtoList.get(0).content();
            dto = JSON.fromJson(content, AnonymousLoginModeDTO.class);
            return dto;
        } else {
            dto.setAnonymousModeEnabled(false);
            return dto;
        }
    }
    
    /**
     * A store error is logged and gives null, so callers that call isEmpty on the result need a
     * non-null list.
     */
    List<ConfigDTO> getConfigDTO(ConfigFilter filter) {
        try {
            return dataStoreService.execute(queryService.createFindConfigQuery(filter, null));
        } catch (Exception e) {
            log.error("Error while getting configuration by Type from DB");
            return null;
        }
    }
    
    /**
     * Inserts the "Anonymous-<group>" user with that group and the broadcast MAC, then makes it
     * the owner of ep; the two steps fail independently and only log.
     */
    public void anonymizeUsers(UserGroup group,EndpointDevice ep){
    	UserDTO usr = new UserDTO();
        try {
            usr.name(ANONYMOUS_USER + "-" + group.groupName());
            usr.group(group);
            usr.mac(MacAddress.BROADCAST);
            usr = dataStoreService.execute(queryService.createAddUserQuery(usr));
            log.debug("Added new 'Anonymous-groupName' based user");
        } catch (Exception e) {
            log.error("error while adding anonymous user for respective groups {}", e);
        } 
        try {
            ep.setDeviceOwner(usr);
            dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));
            log.debug("updated all existing ep devices ownership to thisnew 'Anonymous-groupName' user");
        } catch (Exception e) {
            log.error("unable to update EndPointDevices {}", e);
        }
    }
    /**
     * Four passes: create a group user for every group in use, collect the groups whose real users
     * own devices, move every device whose owner's group matches (trimmed, ignoring case) to that
     * group's user and post its removal, then delete every user whose name does not start with
     * "Anonymous" except the unknown placeholder.
     */
    public void updateNetworkConfigOnAnonymize(){

        List<UserDTO> userList = getUserDTO(null);
        List<EndpointDevice> epList = null;
        Map <String, List<MacAddress>> groupMap = new HashMap<String, List<MacAddress>>();
        List<MacAddress> macList = new ArrayList<MacAddress>();
        Set<UserGroup> usrGroups = getGroups();
        UserDTO usr = new UserDTO();
        for (UserGroup group : usrGroups) {
            try {
                usr.name(ANONYMOUS_USER + "-" + group.groupName());
                usr.group(group);
                usr = dataStoreService.execute(queryService.createAddUserQuery(usr));
                log.debug("create new 'Anonymous-groupName' user for existing users according to the groups they belong to");
            } catch (Exception e) {
                log.error("error while adding anonymous user for respective groups {}", e);
            } 
        }

        List<EndpointDevice> epDevices = null;
        for(UserGroup group:usrGroups){
            // Only the keys of groupMap are read below; the MAC list is a single object cleared
            // after each put.
            if (userList != null && userList.size() > 0){
                for (UserDTO dt : userList) {
                    if (!dt.name().equals(ANONYMOUS_USER+"-"+group.groupName())  && !dt.name().equals(UNKNOWN_USER) && !dt.name().equals(ANONYMOUS_USER) && (group.groupName().equalsIgnoreCase(dt.group().groupName())))
                    {
                        epDevices = getEndPointDevices(dt.name());
                        for(EndpointDevice ep:epDevices) {
                            macList.add(ep.mac()); 
                        }
                        epDevices.clear();
                    }
                }
                groupMap.put(group.groupName(), macList);
                macList.clear();
            }
        }
        User aUser = null;

        for(Map.Entry<String, List<MacAddress>> entry : groupMap.entrySet()) {
            String groupkey = entry.getKey();
                try {
                    // All devices are read once per group, so the cost grows with groups times
                    // devices.
                    epList = dataStoreService.execute(queryService.createFindEndpointQuery(null,null));
                    for (EndpointDevice ep : epList) {
                        String groupName =  ep.getDeviceOwner().group().groupName();
                        if (groupName.trim().equalsIgnoreCase(groupkey.trim()))
                        {
                            aUser = getUser(ANONYMOUS_USER+"-"+groupkey);
                            ep.setDeviceOwner(aUser);
                            try {
                                dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));  
                                // Each moved device is posted as USER_DEVICE_REMOVED, which
                                // notifies listeners that the real user no longer owns it.
                                resolveUser(ep, TrackUserEventType.USER_DEVICE_REMOVED);
                                log.debug("Updated the existing users-ep devices to their newly created 'Anonymous-groupName' users");
                            } 
                            catch (Exception e) {
                                log.error("unable to update EndPointDevices {}", e);    
                            }
                        }
                    }
                }
                catch(Exception e){
                    log.error("Error while getting all endpoint devices");
                }
        }
        if (userList != null && userList.size() > 0) {
           
                for (UserDTO dt : userList) {
                    if (!dt.name().startsWith(ANONYMOUS_USER) && !dt.name().equals(UNKNOWN_USER)) {
                        try {
                            dataStoreService.execute(queryService.createDeleteUserQuery(dt.getId()));
                            log.debug("Deleted all existing users, once their end-pointdevices have been updated to their new 'Anonymous-groupName' user when anonymity mode is enabled!");
                        } catch (Exception e) {
                            log.error("error while deleting non-anonymous users {}", e);
                        }
                    }
                }
            
        }
    }
    
    /**
     * Lists all users except the placeholder first, then sets the unknown user as owner of every
     * device, and only then deletes the listed users, anonymous ones included, so no device is
     * left pointing at a deleted user. A failed delete ends the remaining deletes.
     */
    public void deAnonymizeUsers(){
		List<UserDTO> userToDelete = new ArrayList<UserDTO>(); //all users except 'unknown', deleted from DB on de-anonymisation
    	List<EndpointDevice> epList = null;
        try{
        	UserFilter filter = new UserFilter();
            filter.setUserNameCondition(new StringCondition(UNKNOWN_USER, StringCondition.Mode.UNEQUAL));
        	userToDelete = dataStoreService.execute(queryService.createFindUserQuery(filter,null));
        } catch (Exception e) {
            log.error("error while getting user by Name", e);
        }
         
        try {
            epList = dataStoreService.execute(queryService.createFindEndpointQuery(null,null));
            User unknownUser = getUser(UNKNOWN_USER); //to get the 'Unknown' user

            for(EndpointDevice ep:epList) {
               ep.setDeviceOwner(unknownUser); //transffering each ep manually to unknown
               try {
                   dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));
               } catch (Exception e) {
                   log.error("Error while adding the endpoint: {}", e);
               } 
               log.debug("Marked all end-point devices to Unknown on de-anonymizing the network");
            }
            if(userToDelete!= null && !userToDelete.isEmpty()) {
               for(int i = 0;i< userToDelete.size();i++) 
               {
                   dataStoreService.execute(queryService.createDeleteUserQuery(userToDelete.get(i).getId()));
                   log.debug("Deleted all users except 'Unknown' user onde-anonymizing the network");
               }
            }
       }  catch(Exception ex) {
        log.error("error while deleting all end-point devices {}", ex);
          }
    }
    
    /**
     * Finds the group user, from the given group or from the directory's primary group when
     * groupName is null, creates it when missing, moves ep to it, and then deletes the real user's
     * row, so under anonymity no real user is kept. Errors are logged, not thrown.
     */
    private void updateNetworkUser(EndpointDevice ep, String usrName, String groupName) {
    	try {
    		NetworkUser u = null;
    		User anonyDomainUser;
    		if(groupName == null){
    			u = adQueryService.getUserDetails(usrName);
    			anonyDomainUser = this.getUser(ANONYMOUS_USER+"-"+u.primaryGroup().groupName());
    		} else{
    			anonyDomainUser = this.getUser(ANONYMOUS_USER+"-"+groupName);
    		}

            
            if(anonyDomainUser==null) {
            	log.info("'Anonymous-groupName' user does not exist forthe network user "
                        + "who just logged-in, so create one now..");
            	if(groupName == null){
            		anonymizeUsers(u.primaryGroup(),ep);
            	}else{
            		UserGroupDTO usrgrp = new UserGroupDTO(groupName, -1);
            		anonymizeUsers(usrgrp,ep);
            	}
                
            } else {
                log.debug("'Anonymous-groupName' user already exists for"
                        + "the network user who just logged-in, so just update ep");
                ep.setDeviceOwner(anonyDomainUser);
                try {
                	dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));
                    
                } catch (Exception e) {
                    log.error("unable to Update EndPointDevices {}", e);
                }
            } 
            
            UserDTO nwUser = (UserDTO) getUser(usrName);

            try {
                dataStoreService.execute(queryService.createDeleteUserQuery(nwUser.getId()));
            
            }  catch(Exception e) {
                log.error("Exception while deleting the real network user");
            }
            
        } catch (ConnectionFailureException e) {
            log.error("unable to connect {} ", e);
        } catch (Exception e) {
            log.error("unable to update {} ", e);
        }
    	
    }
    
    /**
     * Monitored-user rows of one capture session; a store error gives null.
     */
    public List<MonitoredUsersDTO> getMoniteredUser(String sessionId) {
    	MonitoredUsersFilter filter = new MonitoredUsersFilter();
        filter.setTapConfigEqualityCondition(new EqualityCondition(sessionId, EqualityCondition.Mode.EQUAL));
        try {
            return dataStoreService.execute(queryService.createFindMonitoredUsersQuery(filter,null));
        }
        catch(Exception e){
        	log.error("Error while reading the monitered users from database:{}",e);
        }
        return null;
    }
    
    public void addorUpdateExternalServerIntegrationInfo(ExternalServerIntegration externalServerIntergrationInfo) {
    	// Only two server type strings are accepted, and the API key must be 1 to 16 ASCII letters
    	// or digits: "abc123" passes, while "abc-123" or a 17-character key raise
    	// InvalidParameterException. All integrations share one config row holding a JSON list.
    	if(externalServerIntergrationInfo.serverType().equals("ClearPass") || externalServerIntergrationInfo.serverType().equals("ActiveDirectory")){
    		if(externalServerIntergrationInfo.apiKey().matches(NAMEREGEX) && (externalServerIntergrationInfo.apiKey().length()<=16)){
    			final String filterType="externalServerIntegration";
    			ConfigFilter externalServerInfoFilter = new ConfigFilter();
    			externalServerInfoFilter.setConfigTypeCondition(new EqualityCondition(filterType, EqualityCondition.Mode.EQUAL));
    			List<ConfigDTO> dtoList = getConfigDTO(externalServerInfoFilter);
    			if(!dtoList.isEmpty()){
    				ConfigDTO configdto = dtoList.get(0);
    	            log.debug("ID {}",configdto.getId().toString());
    	            ConfigDTO dto = new ConfigDTO(configdto.getId());
    	            dto.type(filterType);
    	            List<ExternalServerIntegrationDTO> externalServerdtoList= JSON.fromJsonList(configdto.content(), ExternalServerIntegrationDTO.class);
    	            boolean nodeExists = false;
    	            // The key of an entry with the same server type is replaced; otherwise a new
    	            // entry is appended, and the list is written back to the same row.
    	            for(ExternalServerIntegrationDTO cpdto:externalServerdtoList){
    	            	if(cpdto.serverType().equals(externalServerIntergrationInfo.serverType())){
    	            		cpdto.apiKey(externalServerIntergrationInfo.apiKey());
    	            		nodeExists = true;
    	            		break;
    	            	}
    	            }
    	            /*
    	             * since not present, add it
    	             */
    	            if(!nodeExists){
    	            	ExternalServerIntegrationDTO cpDto = new ExternalServerIntegrationDTO(
                                externalServerIntergrationInfo.serverType(),
                                externalServerIntergrationInfo.apiKey());
    	            	externalServerdtoList.add(cpDto);
    	            }
    	            String content = JSON.toJsonList(externalServerdtoList, ExternalServerIntegrationDTO.class, true);
    	            dto.content(content);
    	            
    	            try {
    	                dataStoreService.execute(queryService.createUpdateConfigQuery(dto));
    	                this.eventService.postEventLog("Successfully updated API key for integration with "+externalServerIntergrationInfo.serverType(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
    	            } catch (Exception e) {
    	                log.error("Error while updating API key for external server integration");
    	                this.eventService.postEventLog("Failed to update API key for external server integration", EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
    	            } 
    			}else{
    				// The JSON is built by concatenation, and the alphanumeric check on the key
    				// keeps quotes and backslashes out of it.
    				final String content = "{\"externalServers\":[{\"serverType\":\""+externalServerIntergrationInfo.serverType()+"\",\"APIKey\":\""+externalServerIntergrationInfo.apiKey()+"\"}]}";
    	            ConfigDTO configdto = new ConfigDTO();
    	            configdto.type(filterType);
    	            configdto.content(content);
    	            try {
    	                dataStoreService.execute(queryService.createAddConfigQuery(configdto));
    	                this.eventService.postEventLog("Successfully added API key for integration with "+externalServerIntergrationInfo.serverType(), EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
    	            } catch (Exception e) {
    	                log.error("Error while adding API key for external server integration");
    	                this.eventService.postEventLog("Failed to add API key for external server integration", EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
    	            } 
    			}
    		}else{
    			throw new InvalidParameterException("External Server API Key is invalid");
    		}
    	}else{
    		throw new InvalidParameterException("External Server type is invalid");    		
    	}
    }

    /**
     * Returns the stored integration list, or null when no row of this type exists.
     */
    public List<ExternalServerIntegrationDTO> getExternalServerIntegrationInfo() {
    	final String filterType="externalServerIntegration";
        ConfigFilter filter = new ConfigFilter();
        filter.setConfigTypeCondition(new EqualityCondition(filterType, EqualityCondition.Mode.EQUAL));
        List<ConfigDTO> dtoList = getConfigDTO(filter);
        if (!dtoList.isEmpty()) {
            String content = dtoList.get(0).content();
            return JSON.fromJsonList(content, ExternalServerIntegrationDTO.class);
        } else {
            return null;
        }
    }
    
    public boolean deleteExternalServerIntegrationInfo(String serverType) {
        // A server type that is not configured raises NotFoundException before the stored row is
        // read.
        if(getExternalServerIntegrationInfo(serverType) == null){
        	throw new NotFoundException("The particular server type is not present");
        }
        final String filterType="externalServerIntegration";
        ConfigFilter filter = new ConfigFilter();
        filter.setConfigTypeCondition(new EqualityCondition(filterType, EqualityCondition.Mode.EQUAL));
        List<ConfigDTO> dtoList = getConfigDTO(filter);
        
        if (!dtoList.isEmpty()) {
        	ConfigDTO configdto = dtoList.get(0);
            log.debug("ID {}", configdto.getId().toString());
            ConfigDTO dto = new ConfigDTO(configdto.getId());
            List<ExternalServerIntegrationDTO> externalServerdtoList= JSON.fromJsonList(dtoList.get(0).content(), ExternalServerIntegrationDTO.class);
            
            // With several entries only the matching one is removed and the row rewritten; with a
            // single entry, which the check above shows is the matching one, the whole row is
            // deleted. The result reports whether the store call succeeded.
            if(externalServerdtoList.size() > 1) {
            	Iterator<ExternalServerIntegrationDTO> externalServerdtoIterator = externalServerdtoList.iterator();
            	while(externalServerdtoIterator.hasNext()){
            		ExternalServerIntegrationDTO externalServerdto = externalServerdtoIterator.next();
            		if(externalServerdto.serverType().equals(serverType)){
            			externalServerdtoIterator.remove();
            			break;
            		}
            	}
            	dto.type(filterType);
            	String content = JSON.toJsonList(externalServerdtoList, ExternalServerIntegrationDTO.class, true);
                dto.content(content);
                try {
                    dataStoreService.execute(queryService.createUpdateConfigQuery(dto));
                    this.eventService.postEventLog("Successfully deleted API key for integration with "+ serverType, EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                    return true;
                } catch (Exception e) {
                    log.error("Error while deleting API key for external server integration");
                    this.eventService.postEventLog("Failed to delete API key for external server integration with "+serverType, EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                    return false;
                }
            } else {
            	try {
                    dataStoreService.execute(queryService.createDeleteConfigQuery(dtoList.get(0).getId()));
                    this.eventService.postEventLog("Successfully deleted API key for integration with "+serverType, EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
                    return true;
                } catch (Exception e) {
                    log.error("Error while deleting clearPass Integration information");
                    this.eventService.postEventLog("Failed to delete API key for external server integration with "+serverType, EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * First entry whose server type matches exactly; null when none matches or nothing is stored.
     */
    private ExternalServerIntegrationDTO getExternalServerIntegrationInfo(String serverType) {
    	List<ExternalServerIntegrationDTO> externalServerList = getExternalServerIntegrationInfo(); 
    	if(externalServerList != null){
    		for(ExternalServerIntegrationDTO extServdto:externalServerList){
    			if(extServdto.serverType().equals(serverType)){
    				return extServdto;
    			}
    		}
    	}
    	return null;
    }
    
	public void authenticateCPUserPostViaHTTPHEADER(String auth) throws AuthenticationException {
	}

	public void authenticateCPUserPostViaJSON(String username,String password) throws AuthenticationException {
	}
    
    /**
     * Leaves the store unchanged: a device matching both owner name and MAC text only gets its
     * removal posted when NodeService finds its node. The result is true whenever such a device is
     * found, even when no event was posted.
     */
    public boolean logoffUser(String userName, String userMac) throws Exception {
    	log.debug("Delete user-mac request from REST");
    	
    	List<EndpointDevice> epList = this.getEndPointDevices(userName);
        for (EndpointDevice ep : epList) {
            if(ep.getDeviceOwner().name().equals(userName) && ep.mac().toString().equals(userMac)){
                Node n = ns == null ? null : ns.getNode(ep.ip(), SegmentId.valueOf(VlanId.valueOf(ep.getVlan())));
                if (n != null) {
                    ep.setSeenOnSwitchId(n.location().elementId(), 0);
                    resolveUser(ep, TrackUserEventType.USER_DEVICE_REMOVED);
                }
                log.debug("Posted user device removed notification");
                return true;
            }
        }
        return false;
    }
    
    private boolean isSessionEnabledForEndPoint(EndpointDevice ep){
    	String mac = ep.mac().toString();
    	FiltersFilter srcMacfilter = new FiltersFilter();
        srcMacfilter.setSrcMacAddressEqualityCondition(new EqualityCondition(mac, EqualityCondition.
            Mode.EQUAL));
        ReadQuery<List<FiltersDTO>> srcrq = queryService.createFindFiltersQuery(srcMacfilter, null);
        try{
        	List<FiltersDTO> srcMacList = dataStoreService.execute(srcrq);
        	if(srcMacList != null && srcMacList.size()>0){
        		for(FiltersDTO filter : srcMacList){
        			if(filter.getStatus().equals(MonitorState.INACTIVE.name()) || filter.getStatus().equals(MonitorState.TUNNELDOWN.name())){
        				return false;
        			}
        		}
        		return true;
        	}
        }
        catch(Exception e){
        	log.error("Error while reading the entry in the fitler table:"+mac.toString());
        }
        
        FiltersFilter destMacfilter = new FiltersFilter();
        destMacfilter.setDstMacAddressEqualityCondition(new EqualityCondition(mac, EqualityCondition.
            Mode.EQUAL));
        ReadQuery<List<FiltersDTO>> destrq = queryService.createFindFiltersQuery(destMacfilter, null);
        try{
        	List<FiltersDTO> destMacList = dataStoreService.execute(destrq);
        	if(destMacList != null && destMacList.size()>0){
        		for(FiltersDTO filter : destMacList){
        			if(filter.getStatus().equals(MonitorState.INACTIVE.name()) || filter.getStatus().equals(MonitorState.TUNNELDOWN.name())){
        				return false;
        			}
        		}
        		return true;
        	}
        }
        catch(Exception e){
        	log.error("Error while reading the entry in the fitler table:"+mac.toString());
        }
        
        if(ep.ip() == null || ep.ip().toString().equals("0.0.0.0")){
        	return false;
        }
        else{
        	FiltersFilter srcIPFilter = new FiltersFilter();
    		srcIPFilter.setSrcIpEqualityCondition(new EqualityCondition(ep.ip().toString(),EqualityCondition.Mode.EQUAL));
	    	 ReadQuery<List<FiltersDTO>> srciprq = queryService.createFindFiltersQuery(srcIPFilter, null);
	         try{
	         	List<FiltersDTO> srcIpList = dataStoreService.execute(srciprq);
	         	if(srcIpList != null && srcIpList.size()>0){
	         		for(FiltersDTO filter : srcIpList){
	         			if(filter.getStatus().equals(MonitorState.INACTIVE.name()) || filter.getStatus().equals(MonitorState.TUNNELDOWN.name())){
	         				return false;
	         			}
	         		}
	         		return true;
	         	}
	         }
	         catch(Exception e){
	         	log.error("Error while reading the entry in the fitler table:"+ep.ip().toString());
	         }
	    	
    		
    		FiltersFilter destIPFilter = new FiltersFilter();
    		destIPFilter.setDstIpEqualityCondition(new EqualityCondition(ep.ip().toString(),EqualityCondition.Mode.EQUAL));
	    	 ReadQuery<List<FiltersDTO>> destiprq = queryService.createFindFiltersQuery(destIPFilter, null);
	         try{
	         	List<FiltersDTO> destIpList = dataStoreService.execute(destiprq);
	         	if(destIpList != null && destIpList.size()>0){
	         		for(FiltersDTO filter : destIpList){
	         			if(filter.getStatus().equals(MonitorState.INACTIVE.name()) || filter.getStatus().equals(MonitorState.TUNNELDOWN.name())){
	         				return false;
	         			}
	         		}
	         		return true;
	         	}
	         }
	         catch(Exception e){
	         	log.error("Error while reading the entry in the fitler table:"+ep.ip().toString());
	         }
    		
	         return false;		         
        }
    }

	@Override
	public boolean authenticateExternalServerRequest(String serverType,String APIKey) throws AuthenticationException {
		ExternalServerIntegrationDTO extServer = getExternalServerIntegrationInfo(serverType);
		if (extServer != null) {
			if (extServer.apiKey().equals(APIKey)) {
				return true;
			} else {
				throw new AuthenticationException("APIKey in the JSON is not matching with the APIKey configured in the Network Visualizer");
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Without macExists the stored user's group is replaced when its name differs. With macExists
	 * under anonymity, the first device with the user's MAC moves to the group user; without
	 * anonymity, the group changes only when that first device is owned by this user. The new
	 * group object carries only the group name.
	 */
	public void updateUserGroup(UserDTO user, boolean macExists){
		if(!macExists){
			UserDTO ur = (UserDTO) getUser(user.name());
			if((ur != null) && (ur.group()!=null) && (!ur.group().groupName().equals(user.group().groupName()))){
				UserGroup ug = new UserGroupDTO(user.group().groupName(), -1);
        		ur.group(ug);
        		try {
					dataStoreService.execute(queryService.createUpdateUserQuery(ur));
				} catch (Exception e) {
					log.error("Error while updating the group");
				}
			}
		} else {
			if(isAnonymityEnabled){
				List<EndpointDevice> eplist = this.getEndPointDevices(user.mac());
    			updateNetworkUser(eplist.get(0), user.name(), user.group().groupName()); 
			} else {
				UserDTO ur = (UserDTO) getUser(user.name());
				List<EndpointDevice> eplist = this.getEndPointDevices(user.mac());
				if((ur != null) && (eplist.get(0).getDeviceOwner().name().equals(user.name())) && (ur.group()!=null) && (!ur.group().groupName().equals(user.group().groupName()))){
					UserGroup ug = new UserGroupDTO(user.group().groupName(), -1);
	        		ur.group(ug);
	        		try {
						dataStoreService.execute(queryService.createUpdateUserQuery(ur));
					} catch (Exception e) {
						log.error("Error while updating the group");
					}
				}
				
			}
		}
	}
}
