package com.cydeno.integration.client.rmi;

import com.ebmwebsourcing.easycommons.lang.StringHelper;
import com.ebmwebsourcing.easycommons.uuid.SimpleUUIDGenerator;
import com.ebmwebsourcing.easycommons.xml.XMLComparator;
import com.ebmwebsourcing.integration.util.IntegrationBuilder;
import com.ebmwebsourcing.integration.util.IntegrationException;
import com.ebmwebsourcing.integration.util.IntegrationRegexUtils;
import com.ebmwebsourcing.petals.integration.util.generated.Acknowledgment;
import com.ebmwebsourcing.petals.integration.util.generated.Actor;
import com.ebmwebsourcing.petals.integration.util.generated.Attachment;
import com.ebmwebsourcing.petals.integration.util.generated.Integration;
import com.ebmwebsourcing.petals.integration.util.generated.Mep;
import com.ebmwebsourcing.petals.integration.util.generated.NormalizedMessageExchange;
import com.ebmwebsourcing.petals.integration.util.generated.Property;
import com.ebmwebsourcing.petals.integration.util.generated.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.InOptionalOut;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.objectweb.petals.tools.rmi.client.ComponentContextLocator;
import org.objectweb.petals.tools.rmi.common.serializable.Fault;
import org.objectweb.petals.tools.rmi.server.remote.interfaces.RemoteComponentContext;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfOperation;

/**
 * Petals-integration rmi client.
 * 
 *
 */
public class RMIClient {

  // Field
  /** UTF-8 content. */
  private static final String UTF8 = "UTF-8";
  /** Transformer. */
  private static Transformer transformer;
  /** RMI component context. */
  private static RemoteComponentContext componentContext;
  /** Integration test suite. */
  private static Integration integration;
  
  // Configuration
  /** Petals RMI Port. */
  private static int rmiPort = 1099;
  /** Petals RMI Context name. */
  private static String rmiContext = "RMIComponentContext";
  /** Petals RMI IP. */
  private static String rmiIP = "localhost";
  /** Consumer delay. */
  private static int consumerDelay = 1000; // millis
  /** Default accept timeout. */
  private static long defautAcceptTimeout = 60000;
  /** Map UUID-Uuid returned by services. */
  private static Map<String, String> returnedUuids  = null; 
  
  /**
   * Entry point of the rmi client.<br/>
   * 
   * @param args Command line arguments.
   */
  public static void main(String[] args) {

    URI propertiesLocation = null;
    URI integrationLocation = null;
    // This must be set before any consumer test runs, because createMessageExchange calls
    // returnedUuids.isEmpty(). The map is never cleared, so values captured in one test stay
    // available to every test that follows in the run.
    returnedUuids  = new HashMap<String, String>();
    
    // Check params
    if(args.length == 0) {
      // usage() exits the JVM, so nothing after this runs without arguments.
      usage();
    }
    
    // Load params
    for(int i=0; i<args.length; i++) {
      // Each flag takes the next argument as its value. Either flag may appear in any order.
      if("-integration".equals(args[i])) {
        if(i + 1 == args.length) {
          usage();
        }
        try {
          // Spaces become %20 and backslashes become slashes, so Windows paths and paths with
          // spaces parse as URIs. Any other invalid location is only printed and leaves the
          // variable null.
          integrationLocation = URI.create(args[i+1].replace(" ", "%20").replace("\\", "/"));
          integrationLocation.normalize();
        } catch(IllegalArgumentException e) {
          System.out.println("Integration URL location is invalid : " + args[i+1]);
        }
      } else if("-properties".equals(args[i])) {
        if(i + 1 == args.length) {
          usage();
        }
        try {
          propertiesLocation = URI.create(args[i+1].replace(" ", "%20").replace("\\", "/"));
          propertiesLocation.normalize();
        } catch(IllegalArgumentException e) {
          System.out.println("Properties URL location is invalid : " + args[i+1]);
        }
      }
    }
    
    // Validate
    if(integrationLocation == null) {
      // The integration file is mandatory. The properties file is optional, and the defaults above
      // apply without it.
      usage();
    }

    // Load properties
    if(propertiesLocation != null) {
      Properties rmiProperties = new Properties();
      try {
        // Keys that are absent keep their defaults. A non-numeric rmiPort or acceptTimeout raises
        // NumberFormatException, which this catch block does not handle.
        try(InputStream propertiesStream = propertiesLocation.toURL().openStream()) {
          rmiProperties.load(propertiesStream);
        }
        
        // Petals RMI Port
        if(rmiProperties.get("rmiPort") != null) {
          rmiPort = Integer.parseInt((String)rmiProperties.get("rmiPort"));
        }
        // Petals RMI IP
        if(rmiProperties.get("rmiIP") != null) {
          rmiIP = (String)rmiProperties.get("rmiIP");
        }
        // Petals RMI Context
        if(rmiProperties.get("rmiContext") != null) {
          rmiContext = (String)rmiProperties.get("rmiContext");
        }
        // Consumer accept timeout
        if(rmiProperties.get("acceptTimeout") != null) {
          defautAcceptTimeout = Long.parseLong((String)rmiProperties.get("acceptTimeout"));
        }
        
      } catch (IOException e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    
    // Init component context
    try {
      // Failing to reach the RMI component context ends the run with -1 before any test starts.
      ComponentContextLocator ccl = new ComponentContextLocator(rmiIP, rmiPort, rmiContext);
      componentContext = ccl.getComponentContext();
      System.out.println("Client: component Name = " + componentContext.getComponentName());
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
    
    // Load and execute integration tests
    try {
      
      // Load integration file
      try(InputStream integrationStream = integrationLocation.toURL().openStream()) {
        integration = IntegrationBuilder.buildJavaIntegration(integrationStream);
      }
      
      // Run provider tests
      for(Actor provider : integration.getProvider()) {
        // All providers run before any consumer. Each provider test blocks in accept, so the
        // provider exchanges must come from outside this client. The first exception from either
        // loop stops all remaining tests and exits with -1.
        runProviderIntegration(provider);
      }
      
      // Run consumer tests
      for(Actor consumer : integration.getConsumer()) {
        runConsumerIntegration(consumer);
      }
      
    } catch(Exception e) {
      
      e.printStackTrace();
      System.exit(-1);
    }
     
    // Reached only when every provider and consumer test passed without an exception.
    System.out.println("Run integration tests successfully");
  }
  
  /**
   * Provider tests
   * 
   * @param provider Provider integration file elements
   * @throws JBIException Faile to create JBI Message exchange
   * @throws TransformerConfigurationException Unable to init xml transformer
   * @throws IntegrationException Integration test failure
   * @throws TransformerException Xml content transformer problem
   * @throws IOException Unable to read attachment
   */
  private static void runProviderIntegration(final Actor provider) throws JBIException, TransformerConfigurationException, IntegrationException, TransformerException, IOException {
  
    // Activates the endpoint, then for each test waits for one incoming exchange, checks it, and
    // answers it according to its pattern. Tests are consumed in file order, one exchange per
    // test.
    String endpoint = provider.getEndpoint();
    
    // Activate endpoint
    if(StringHelper.isNullOrEmpty(endpoint)) {
      // When the file gives no endpoint name, a fresh one of the form "edpt-<generated id>" is
      // used.
      String id = new SimpleUUIDGenerator().getNewID();
      endpoint = new StringBuilder("edpt-").append(id).toString();
    }
    // The endpoint must be active before the first accept, otherwise no exchange can be routed to
    // this component.
    componentContext.activateEndpoint(provider.getInterface(), provider.getService(), endpoint);
    System.out.println(rmiContext + "[provider]: " + provider.getDescription());
    
    for(Test test : provider.getTest()) {
 
      System.out.println(rmiContext + ": Running test '" + test.getDescription() + "' on operation '" + test.getOperation() + "' with mep '" + test.getMep() 
          + "'");
      
      // accept blocks for at most defautAcceptTimeout milliseconds (60000 by default, overridable
      // by acceptTimeout in the properties file).
      MessageExchange exchange = componentContext.getDeliveryChannel().accept(defautAcceptTimeout);
      if(exchange == null) {
        throw new IntegrationException("Test '" + test.getDescription() + "' failed. Unexpected timeout reached");
      }
      
      // Check in message
      checkProviderInMessage(exchange, test.getMessages().getIn(), test.getDescription(), test.getOperation(), test.getMep());
      
      if(exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_ONLY_PATTERN)) {
        
        if(test.getMessages().getInack() == null) {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an InAck element for the patterm InOnly");
        }
        
        // Send acknoeldgment
        handleProviderAcknowledgment(exchange, test.getMessages().getInack());
        
      } else if(exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.ROBUST_IN_ONLY_PATTERN)) {
        
        // For RobustInOnly an InAck wins over a Fault/FaultAck pair when both are present.
        if(test.getMessages().getInack() != null) {
          
          // Send acknoeldgment
          handleProviderAcknowledgment(exchange, test.getMessages().getInack());
          
        } else if(test.getMessages().getFault() != null && test.getMessages().getFaultack() != null){
          
          // Send fault acknoeldgment
          handleProviderFault(exchange, test.getMessages().getFault(), test.getMessages().getFaultack(), test.getDescription());
          
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an InAck element or Fault and FaultAck elements for the pattern RobustInOnly");
        }

      } else if(exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_OUT_PATTERN) ||
                exchange.getPattern().equals(AbsItfOperation.MEPPatternConstants.IN_OUT)) {
        
        // For InOut the provider sends the Fault when one is given, even if an Out is also
        // present.
        if(test.getMessages().getFault() != null) {
          
          if(test.getMessages().getFaultack() == null) {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an FaultAck element as it contains a Fault element for the pattern InOut");
          }
          
          //  Send Fault
          handleProviderFault(exchange, test.getMessages().getFault(), test.getMessages().getFaultack(), test.getDescription());
           
        } else if(test.getMessages().getOut() != null) {
          
          if(test.getMessages().getOutack() == null) {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an OutAck element as it contains an Out element for the pattern InOut");
          }
          
          // Send outAck
          handleProviderOutMessage(exchange, test.getMessages().getOut(), test.getMessages().getOutack(), test.getDescription());
          
         
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an Out or a Fault element for the pattern InOut");
        }
        
      }
      
      System.out.println(rmiContext + ": Running test '" + test.getDescription() + "' on operation '" + test.getOperation() + "' with mep '" + test.getMep() 
          + "'.....OK");
    }
  }
  
  /**
   * Consumer Test.
   * 
   * @param consumer Consumer integration file elements
   * @throws MessagingException Unable to create JBI Message exchange
   * @throws IntegrationException Integration test failure
   * @throws TransformerConfigurationException Unable to create xml tranfsormer
   * @throws TransformerException Xml content transformer problem
   * @throws InterruptedException Thread sleep failed
   * @throws IOException Unable to read attachment
   */
  private static void runConsumerIntegration(final Actor consumer) throws MessagingException, IntegrationException, TransformerConfigurationException, TransformerException, InterruptedException, IOException, Exception {

    // Each consumer test builds and sends one exchange, then checks the reply according to its
    // pattern. A failing check throws and ends the whole run.
    System.out.println(rmiContext + "[consumer]: " + consumer.getDescription());
    
    for(Test test : consumer.getTest()) {
      
      // Sleep one second
      Thread.sleep(consumerDelay);
      
      System.out.println(rmiContext + ": Running test '" + test.getDescription() + "' on operation '" + test.getOperation() + "' with mep '" + test.getMep() 
          + "'");
      
      // Build exchange
      MessageExchange exchange = createMessageExchange(test, 
                                                        consumer.getInterface(), 
                                                        consumer.getService(), 
                                                        consumer.getEndpoint(), 
                                                        componentContext);
      // The original exchange is kept so the exchange that comes back can be compared with it by
      // pattern and id below.
      MessageExchange ref1 = exchange;
      
      // Sync exchange
      if(test.getSynchronousSend() != null) {
        
        // Sync send
        exchange = componentContext.getDeliveryChannel().sendSync(exchange, test.getSynchronousSend().longValue());
        
        // A test that sets TimeoutReached fails here if a reply comes back within the synchronous
        // timeout.
        if(test.isTimeoutReached() != null && test.isTimeoutReached() && exchange != null) {
          throw new IntegrationException("Test '" + test.getDescription() + "' failed. Expected timeout not reached");
        }
        
        // A null result from the timed sendSync means no reply arrived within
        // test.getSynchronousSend() milliseconds: a test that sets TimeoutReached has then passed
        // and the run goes on to the next test; any other test fails.
        if(test.isTimeoutReached() != null && test.isTimeoutReached()) {
          continue;
        }
        if(exchange == null) {
           throw new IntegrationException("Test '" + test.getDescription() + "' failed. Unexpected timeout reached");
        }
        
      } else {
        // Send
        componentContext.getDeliveryChannel().send(exchange);
        // Accept current exchange for acknowledgment
        exchange = componentContext.getDeliveryChannel().accept(defautAcceptTimeout);
        if(exchange == null) {
          throw new IntegrationException("Test '" + test.getDescription() + "' failed. Unexpected timeout reached");
        }
      }
      
      MessageExchange ref2 = exchange;
      
      // In the asynchronous branch, accept returns whatever exchange is next delivered to this
      // component. These two checks make sure it is the one just sent: first by pattern (compared
      // as strings, ignoring case), then by exchange id.
      if( ! ref1.getPattern().toString().equalsIgnoreCase(ref2.getPattern().toString())) {
        throw new Exception("Not same exchange (not same pattern) -> Ref1 ExchangeId "+ref1.getExchangeId()+" Ref2 ExchangeId " + ref2.getExchangeId()+"\nRef1 Pattern : "+
                            ref1.getPattern()+" Ref2 pattern : "+ref2.getPattern());
      }
      if( ! ref1.getExchangeId().equalsIgnoreCase(ref2.getExchangeId())) {
        throw new Exception("Not same exchange (not same exchangeId)");
      }
      
      // Consumer pattern checks accept both the AbsItfOperation constants and the RMI serializable
      // constants. The RobustInOnly branch is also taken when only the test MEP says RobustInOnly.
      if( AbsItfOperation.MEPPatternConstants.IN_ONLY.equals(exchange.getPattern()) ||
          exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_ONLY_PATTERN)) {
        
        if(test.getMessages().getInack() != null) {
          
          checkAcknowledgment(exchange, test.getMessages().getInack(), test.getDescription());
          
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an InAck element for the patterm InOnly");
        }
      
      } else if(Mep.ROBUST_IN_ONLY.equals(test.getMep()) ||
                exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.ROBUST_IN_ONLY_PATTERN)) {
        
        if(test.getMessages().getInack() != null) {
          
          checkAcknowledgment(exchange, test.getMessages().getInack(), test.getDescription());
          
        } else if(test.getMessages().getFault() != null) {
          
          if(test.getMessages().getFaultack() != null) {
            
            checkConsumerFault(exchange, test.getMessages().getFault(), test.getMessages().getFaultack(), test.getDescription());
            
          } else {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain a FaultAck element as it contains a Fault element for the pattern RobustInOnly");
          }
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an InAck or a Fault element for the patterm RobustInOnly");
        }
        
      } else if(AbsItfOperation.MEPPatternConstants.IN_OUT.equals(exchange.getPattern()) ||
                exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_OUT_PATTERN)) {
        
        // On the consumer side Out takes precedence over Fault when both are given. On the
        // provider side Fault is checked first.
        if(test.getMessages().getOut() != null) {

          if(test.getMessages().getOutack() != null) {
            
            checkConsumerOutMessage(exchange, test.getMessages().getOut(), test.getMessages().getOutack(), test.getDescription());
            
          } else {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an OutAck element as it contain Out element for the patterm InOut");
          }
          
        } else if(test.getMessages().getFault() != null) {
          
          if(test.getMessages().getFaultack() != null) {
            
            checkConsumerFault(exchange, test.getMessages().getFault(), test.getMessages().getFaultack(), test.getDescription());
            
          } else {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an OutAck element as it contain a Fault element  for the patterm InOut");
          }
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an Out or a Fault element for the patterm InOut");
        }
        
      } else { // IN_OPTIONAL_OUT
        
        if(test.getMessages().getInack() != null) {
         
          checkAcknowledgment(exchange, test.getMessages().getInack(), test.getDescription());
          
        } else if(test.getMessages().getOut() != null) {
          
          if(test.getMessages().getOutack() != null) {
            
            // OUT = OK
            checkConsumerOutMessage(exchange, test.getMessages().getOut(), test.getMessages().getOutack(), test.getDescription());
            
          } else if(test.getMessages().getFault() != null) {
            
            if(test.getMessages().getFaultack() != null) {
              
              // OUT + FAULT = KO
              checkConsumerOutMessageWithFault(exchange, test.getMessages().getOut(), test.getMessages().getFault(), test.getDescription());
              
              // Accept current NExchange for acknoeldgment
              exchange = componentContext.getDeliveryChannel().accept(defautAcceptTimeout);
              if(exchange == null) {
                throw new IntegrationException("Test '" + test.getDescription() + "' failed. Unexpected timeout reached");
              }
              
              checkAcknowledgment(exchange, test.getMessages().getFaultack(), test.getDescription());
              
            } else {
              throw new IntegrationException("Test '" + test.getDescription() + "' must contain an FaulAck element as it contain Out and Fault elements for the patterm InOptionalOut");
            }
          } else {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an OutAck element as it contain Out element for the patterm InOptionalOut");
          }
        } else if(test.getMessages().getFault() != null) {
          
          if(test.getMessages().getFaultack() != null) {
            
            checkConsumerFault(exchange, test.getMessages().getFault(), test.getMessages().getFaultack(), test.getDescription());
            
          } else {
            throw new IntegrationException("Test '" + test.getDescription() + "' must contain an OutAck element as it contain a Fault element  for the patterm InOptionalOut");
          }
        } else {
          throw new IntegrationException("Test '" + test.getDescription() + "' must contain an Inack, Out or a Fault element for the patterm InOptionalOut");
        }
      }
    }
  }
  
  /**
   * Check acknowledgment.<br/>
   * 
   * @param exchange Jbi exchange.
   * @param expectedAck Acknowledgment done by the jbi component.
   * @param testDescription Test description.
   * @throws IntegrationException Integration test failure
   */
  private static void checkAcknowledgment(final MessageExchange exchange, final Acknowledgment expectedAck, final String testDescription) throws IntegrationException {
      
    // Check status of current NExchange
    if( ! exchange.getStatus().toString().equals(expectedAck.getAck())) {
      
      String errorMessage = "";
      if(exchange.getError() != null) {
        errorMessage = " with exception '" + exchange.getError().getMessage();
      }
      throw new IntegrationException("Test '" + testDescription + "' failed. Expected Acknowledgment '" + expectedAck.getAck() + "' and get Acknowledgment '" + exchange.getStatus().toString() + "'" + errorMessage);
    }

    // Check exception (optional)
    if(expectedAck.getError() != null) {
      
      if(exchange.getError() == null) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected exception '" + expectedAck.getError().getValue() + "' and get no exception");
      }
      
      // A null isRegularExpression counts as false, which means an exact message comparison. With
      // DOTALL "." also matches line breaks, and matches() must cover the whole message. For
      // example, ".*timeout.*" accepts a message whose text continues on several lines, while
      // "timeout" alone accepts only a message that is exactly that word.
      if(expectedAck.getError().isRegularExpression() != null && expectedAck.getError().isRegularExpression()) {
        
        Pattern pattern = Pattern.compile(expectedAck.getError().getValue(), Pattern.DOTALL);
        
        if( ! pattern.matcher(exchange.getError().getMessage()).matches()) {
          throw new IntegrationException("Test '" + testDescription + "' failed. Expected exception pattern '" + expectedAck.getError().getValue() + "' and get " + "exception '" + exchange.getError().getMessage() + "'");
        } 
         
      } else {
        if( ! exchange.getError().getMessage().equals(expectedAck.getError().getValue())) {
          throw new IntegrationException("Test '" + testDescription + "' failed. Expected exception '" + expectedAck.getError().getValue() + "' and get " + "exception '" + exchange.getError().getMessage() + "'");
        }
      }
    }
  }
  
  /**
   * Check consumer fault.<br/>
   * 
   * @param exchange Jbi Msgexchange
   * @param expectedFault Expected Fault
   * @param faultAck Fault Acknowledgment
   * @param testDescription Test description
   * @throws IntegrationException Integration test failure
   * @throws MessagingException Unable to get the current fault and send a notification exchange
   * @throws RemoteException Unable to send notification exchange
   * @throws TransformerException Xml content transformer problem
   * @throws TransformerConfigurationException Unable to create xml tranfsormer
   */
  private static void checkConsumerFault(final MessageExchange exchange, final NormalizedMessageExchange expectedFault, final Acknowledgment faultAck, final String testDescription) throws IntegrationException, MessagingException, RemoteException, TransformerConfigurationException, TransformerException {
  
    if (exchange == null) {
      throw new MessagingException("The exchange is null.");
    }

    if (exchange.getFault() == null) {
      throw new MessagingException("The exchange's fault is null.");
    }

    // Properties 
    for(Property property : expectedFault.getProperty()) {
      // A missing property counts as a mismatch, the same as a different value.
      if(exchange.getFault().getProperty(property.getName()) == null || ! exchange.getFault().getProperty(property.getName()).equals(property.getValue())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Fault property named '" + property.getName() + "' with value '" + property.getValue() +"' and get value '" + exchange.getFault().getProperty(property.getName()) + "'");
      }
    }
    
    // The fault content is rendered into this buffer by the identity transformer.
    // buffer.toString() then decodes it with the platform default charset.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Result result = new StreamResult(buffer);
    
    if (exchange.getFault().getContent() == null) {
      throw new MessagingException("The exchange's fault has no (XML) body.");
    }
    
    getTransformer().transform(exchange.getFault().getContent(), result);
    
    // Content
    if(expectedFault.getContent().isRegularExpression() != null && expectedFault.getContent().isRegularExpression()) {
      
      Pattern pattern = Pattern.compile(expectedFault.getContent().getValue(), Pattern.DOTALL);
      
      if( ! pattern.matcher(buffer.toString()).matches()) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Fault content pattern '" + expectedFault.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    } else {
      if( ! XMLComparator.isEquivalent(expectedFault.getContent().getValue(), buffer.toString())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Fault content '" + expectedFault.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    }
    
    // Attachment
    checkAttachment(exchange.getFault(), expectedFault, testDescription);  
    
    // Send acknoeldgment
    exchange.setStatus(ExchangeStatus.valueOf(faultAck.getAck()));

    if(faultAck.getError() != null) {
      exchange.setError(new Exception(faultAck.getError().getValue()));
    }

    // Send notification
    componentContext.getDeliveryChannel().send(exchange);
  }
  
  /**
   * Check consumer out message.<br/>
   * 
   * @param exchange Jbi Msgexchange
   * @param expectedOut Expected Fault
   * @param outAck OUt Acknowledgment
   * @param testDescription Test description
   * @throws IntegrationException Integration test failure
   * @throws MessagingException Unable to get the current fault and send a notification exchange
   * @throws RemoteException Unable to send notification exchange
   * @throws TransformerException Xml content transformer problem
   * @throws TransformerConfigurationException Unable to create xml tranfsormer
   */
  private static void checkConsumerOutMessage(final MessageExchange exchange, final NormalizedMessageExchange expectedOut, final Acknowledgment outAck, final String testDescription) throws IntegrationException, MessagingException, RemoteException, TransformerConfigurationException, TransformerException {

    // Properties
    for(Property property : expectedOut.getProperty()) {
      if(exchange.getMessage("out").getProperty(property.getName()) == null || ! exchange.getMessage("out").getProperty(property.getName()).equals(property.getValue())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out property named '" + property.getName() + "' with value '" + property.getValue() +"' and get value '" + exchange.getMessage("out").getProperty(property.getName()) + "'");
      }
    }
    
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Result result = new StreamResult(buffer);
    getTransformer().transform(exchange.getMessage("out").getContent(), result);
    
    // Content
    if(expectedOut.getContent().isRegularExpression() != null && expectedOut.getContent().isRegularExpression()) {
      
      // Before matching, the received Out content is handed to storeReturnedValue with the key
      // "ebm:Uuid", a UUID regex (8 hex digits, three groups of 4, then 12) and the shared
      // returnedUuids map. createMessageExchange substitutes the entries of that same map into the
      // In content of every later consumer test. Test order in the integration file therefore
      // matters.
      IntegrationRegexUtils.storeReturnedValue(buffer.toString(), "ebm:Uuid", "[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}", returnedUuids);
      Pattern pattern = Pattern.compile(expectedOut.getContent().getValue(), Pattern.DOTALL);
      
      if( ! pattern.matcher(buffer.toString()).matches()) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out content pattern '" + expectedOut.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    } else {
      if( ! XMLComparator.isEquivalent(expectedOut.getContent().getValue(), buffer.toString())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out content '" + expectedOut.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    }
    
    // Attachment
    checkAttachment(exchange.getMessage("out"), expectedOut, testDescription);  
    
    // Send acknoeldgment
    exchange.setStatus(ExchangeStatus.valueOf(outAck.getAck()));

    if(outAck.getError() != null) {
      exchange.setError(new Exception(outAck.getError().getValue()));
    }

    // Send notification
    componentContext.getDeliveryChannel().send(exchange);
  }
  
  /**
   * Generic attachment check.<br/>
   * 
   * @param currentNM Current NormalizedMessage NM.
   * @param expectedNM Expected NM.
   * @param testDescription Test description.
   * @throws IntegrationException Integration test failure.
   */
  private static void checkAttachment(final NormalizedMessage currentNM, final NormalizedMessageExchange expectedNM, final String testDescription) throws IntegrationException {

    // Only expected attachments are checked. Extra attachments on the actual message are ignored.
    // A listed attachment that is absent fails the test.
    for(Attachment attachment : expectedNM.getAttachment()) {
      
      if(currentNM.getAttachment(attachment.getName()) != null) {
        
        // Retrieve attachment content
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
          currentNM.getAttachment(attachment.getName()).writeTo(byteArrayOutputStream);
        } catch (IOException e) {
          throw new IntegrationException("Test '" + testDescription + "' failed. Expected attachment named '" + attachment.getName() + "' with value '" + attachment.getValue() + "' and get IOException : " + e.getMessage());
        }
        
        // Valid content
        String contentType = attachment.getContentType();
        // Content types text/xml and application/xml (any case) are compared by XML equivalence.
        // All others, including a missing content type, must match the text exactly.
        if(contentType != null && (contentType.equalsIgnoreCase("text/xml") || contentType.equalsIgnoreCase("application/xml"))) {
          
          // Both the expected value and the received bytes are handled in the platform default
          // charset.
          if( ! XMLComparator.isEquivalent(new ByteArrayInputStream(attachment.getValue().getBytes()), new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))) {
            throw new IntegrationException("Test '" + testDescription + "' failed. Expected attachment named '" + attachment.getName() + "' with value '" + attachment.getValue() +"' and get value '" + byteArrayOutputStream.toString() + "'");
          }
        } else {
          if( ! byteArrayOutputStream.toString().equals(attachment.getValue())) {
            throw new IntegrationException("Test '" + testDescription + "' failed. Expected attachment named '" + attachment.getName() + "' with value '" + attachment.getValue() +"' and get value '" + byteArrayOutputStream.toString() + "'");
          }
        }
      
      } else {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected attachment named '" + attachment.getName() + "' and get no attachment");
      }
    }
  }
  
  /**
   * Check out message and fault.<br/>
   * 
   * @param exchange Jbi Msgexchange
   * @param expectedOut Expected Fault
   * @param outFault OUt Acknowledgment
   * @param testDescription Test description
   * @throws IntegrationException Integration test failure
   * @throws MessagingException Unable to get the current fault and send a notification exchange
   * @throws RemoteException Unable to send notification exchange
   * @throws TransformerException Xml content transformer problem
   * @throws TransformerConfigurationException Unable to create xml tranfsormer
   */
  private static void checkConsumerOutMessageWithFault(final MessageExchange exchange, final NormalizedMessageExchange expectedOut, final NormalizedMessageExchange outFault, final String testDescription) throws IntegrationException, MessagingException, RemoteException, TransformerConfigurationException, TransformerException {

    // Properties
    for(Property property : expectedOut.getProperty()) {
      if(exchange.getMessage("out").getProperty(property.getName()) == null || ! exchange.getMessage("out").getProperty(property.getName()).equals(property.getValue())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out property named '" + property.getName() + "' with value '" + property.getValue() +"' and get value '" + exchange.getMessage("out").getProperty(property.getName()) + "'");
      }
    }
    
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Result result = new StreamResult(buffer);
    getTransformer().transform(exchange.getMessage("out").getContent(), result);
    
    // Content
    if(expectedOut.getContent().isRegularExpression() != null && expectedOut.getContent().isRegularExpression()) {
      
      Pattern pattern = Pattern.compile(expectedOut.getContent().getValue(), Pattern.DOTALL);
      
      if( ! pattern.matcher(buffer.toString()).matches()) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out content pattern '" + expectedOut.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    } else {
      if( ! XMLComparator.isEquivalent(expectedOut.getContent().getValue(), buffer.toString())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected Out content '" + expectedOut.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    }
    
    // Attachment
    checkAttachment(exchange.getMessage("out"), expectedOut, testDescription);  
    
    // Send the fault
    Fault fault = new Fault();
    // Properties
    for(Property property : outFault.getProperty()) {
      fault.setProperty(property.getName(), property.getValue());
    }
    // Content
    fault.setContent(new StreamSource(new ByteArrayInputStream(outFault.getContent().getValue().getBytes())));

    // The consumer answers the Out with a fault built from the file (properties and content). The
    // provider's status comes back on a later accept.
    exchange.setFault(fault);

    // Send notification
    componentContext.getDeliveryChannel().send(exchange);
  }
  
  /**
   * Check In Message.<br/>
   * 
   * @param exchange Jbi exchange.
   * @param expectedIn Expected IN Message.
   * @param testDescription Test description.
   * @param operation Jbi Operation.
   * @param mep Mep.
   * @throws IntegrationException Integration test failure.
   * @throws MessagingException Unable to retrieve the exchange fault.
   * @throws RemoteException Unable to send a notification exchange.
   * @throws TransformerException Xml content transformer problem.
   * @throws TransformerConfigurationException Unable to create xml tranfsormer.
   */
  private static void checkProviderInMessage(final MessageExchange exchange, final NormalizedMessageExchange expectedIn, final String testDescription, final QName operation, final Mep mep) throws IntegrationException, MessagingException, RemoteException, TransformerConfigurationException, TransformerException {
 
    // Check operation
    if(operation != null && exchange != null && (exchange.getOperation() == null || ! exchange.getOperation().equals(operation) )) {
      throw new IntegrationException("Test '" + testDescription + "' failed. Expected operation named '" + operation + "' and get '" + exchange.getOperation() + "'");
    }
    
    // Check pattern
    // Pattern InOnly
    if(exchange != null) {
      // Only the four RMI pattern constants are compared with the test MEP. A pattern equal to
      // none of them passes this check.
      if((exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_ONLY_PATTERN) && Mep.IN_ONLY != mep)
          // RobustInOnly
          || (exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.ROBUST_IN_ONLY_PATTERN) && Mep.ROBUST_IN_ONLY != mep)
          // InOut
          || (exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_OUT_PATTERN) && Mep.IN_OUT != mep)
          // InOptionalOut
          || (exchange.getPattern().equals(org.objectweb.petals.tools.rmi.common.serializable.MessageExchange.IN_OPTIONAL_OUT_PATTERN) && Mep.IN_OPTIONAL_OUT != mep)
          ) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected MEP '" + mep + "' and get pattern '" + exchange.getPattern() + "'");
      }
    
      // Properties
      for(Property property : expectedIn.getProperty()) {
        
        // A missing property and a property with a different value are reported with separate
        // messages.
        if(exchange.getMessage("in").getProperty(property.getName()) == null) {
          throw new IntegrationException("Test '" + testDescription + "' failed. Expected In property named '" + property.getName() + "' and get no property of this name");
        }
        
        if(! exchange.getMessage("in").getProperty(property.getName()).equals(property.getValue())) {
          throw new IntegrationException("Test '" + testDescription + "' failed. Expected In property named '" + property.getName() + "' with value '" + property.getValue() +"' and get value '" + exchange.getMessage("in").getProperty(property.getName()) + "'");
        }
      }
    }
    
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Result result = new StreamResult(buffer);
    // The In content is serialised by the shared identity transformer and then compared as text:
    // by regex or by XML equivalence.
    getTransformer().transform(exchange.getMessage("in").getContent(), result);
    
    // Content
    if(expectedIn.getContent().isRegularExpression() != null && expectedIn.getContent().isRegularExpression()) {
      
      Pattern pattern = Pattern.compile(expectedIn.getContent().getValue(), Pattern.DOTALL);
      
      if( ! pattern.matcher(buffer.toString()).matches()) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected In content '" + expectedIn.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    } else {
      if( ! XMLComparator.isEquivalent(expectedIn.getContent().getValue(), buffer.toString())) {
        throw new IntegrationException("Test '" + testDescription + "' failed. Expected In content '" + expectedIn.getContent().getValue() + "' and get '" + buffer.toString() + "'");
      }
    }
    
    // Attachment
    checkAttachment(exchange.getMessage("in"), expectedIn, testDescription);
  }
  
  /**
   * Handle provider acknowledment.<br/>
   * 
   * @param exchange Jbi exchange.
   * @param ack Ack.
   * @throws IntegrationException Integration test failure.
   * @throws MessagingException Unable to retrieve the exchange fault.
   * @throws RemoteException Unable to send a notification exchange.
   */
  private static void handleProviderAcknowledgment(final MessageExchange exchange, final Acknowledgment ack) throws IntegrationException, MessagingException, RemoteException {
    
    // Send acknoeldgment
    exchange.setStatus(ExchangeStatus.valueOf(ack.getAck()));

    if(ack.getError() != null) {
      exchange.setError(new Exception(ack.getError().getValue()));
    }

    // Send notification
    componentContext.getDeliveryChannel().send(exchange);
  }

  /**
   * Handle provider fault.<br/>
   * 
   * @param exchange Jbi exchange.
   * @param expectedFault Expected Fault.
   * @param faultAck Fault ACK.
   * @param testDescription Test description.
   * @throws IntegrationException Integration test failure.
   * @throws MessagingException Unable to retrieve the exchange fault.
   * @throws RemoteException Unable to send a notification exchange.
   * @throws IOException Unable to read attachment.
   */
  private static void handleProviderFault(MessageExchange exchange, final NormalizedMessageExchange expectedFault, final Acknowledgment faultAck, final String testDescription) throws IntegrationException, MessagingException, IOException {
  
    // Send the fault
    Fault fault = new Fault();
    // Properties
    for(Property property : expectedFault.getProperty()) {
      fault.setProperty(property.getName(), property.getValue());
    }
    // Content
    fault.setContent(new StreamSource(new ByteArrayInputStream(expectedFault.getContent().getValue().getBytes())));
    // Attachment
    for(Attachment attachment : expectedFault.getAttachment()) {
      // Attachment text is encoded with the platform default charset and labelled with the content
      // type given in the file.
      DataSource dataSource = new ByteArrayDataSource(new ByteArrayInputStream(attachment.getValue().getBytes()), attachment.getContentType());
      fault.addAttachment(attachment.getName(), new DataHandler(dataSource));
    }

    exchange.setFault(fault);

    // Send sync
    exchange = componentContext.getDeliveryChannel().sendSync(exchange);
    
    checkAcknowledgment(exchange, faultAck, testDescription);  
    
  }

  /**
   * Check out message.<br/>
   * 
   * @param exchange Jbi exchange.
   * @param expectedOutMessage Expected ouit message.
   * @param outAck Out ACK.
   * @param testDescription Test description.
   * @throws IntegrationException Integration test failure.
   * @throws MessagingException Unable to retrieve the exchange fault.
   * @throws RemoteException Unable to send a notification exchange.
   * @throws IOException Unable to read attachment.
   */
  private static void handleProviderOutMessage(MessageExchange exchange, final NormalizedMessageExchange expectedOutMessage, final Acknowledgment outAck, final String testDescription) throws IntegrationException, MessagingException, IOException {
  
    // Send the out message
    NormalizedMessage message = new org.objectweb.petals.tools.rmi.common.serializable.NormalizedMessage();
    // Properties
    for(Property property : expectedOutMessage.getProperty()) {
      message.setProperty(property.getName(), property.getValue());
    }
    // Content
    message.setContent(new StreamSource(new ByteArrayInputStream(expectedOutMessage.getContent().getValue().getBytes())));
    // Attachment
    for(Attachment attachment : expectedOutMessage.getAttachment()) {
      DataSource dataSource = new ByteArrayDataSource(new ByteArrayInputStream(attachment.getValue().getBytes()), attachment.getContentType());
      message.addAttachment(attachment.getName(), new DataHandler(dataSource));
    }


    // The Out message is attached under the name "out", which is the name the consumer side reads
    // with getMessage("out").
    exchange.setMessage(message, "out");
    
    // Blocks until the consumer sets a status on the Out. That status is then checked against
    // OutAck.
    exchange = componentContext.getDeliveryChannel().sendSync(exchange);
    
    checkAcknowledgment(exchange, outAck, testDescription);  
  }
 
  /**
   * Create the JBI message from Petals.<br/>
   * 
   * @param test Incoming message from integration file.
   * @param interfaz Interface.
   * @param service Service.
   * @param endpoint Endpoint.
   * @param componentContext Petals component context.
   * @return Jbi exchange crerated from Petals.
   * @throws MessagingException Unable to create JBI Message exchange.
   * @throws IOException Unable to create attachment.
   */
  private static MessageExchange createMessageExchange(final Test test, final QName interfaz, final QName service, final String endpoint, final RemoteComponentContext componentContext) throws MessagingException, IOException {
  
    // Create JBI MsgExchange
    MessageExchange msg = null;
    NormalizedMessage nm = null;
    String inContent = null;

    // The test MEP picks the exchange type, and the In message is created from that exchange.
    if(Mep.IN_ONLY.equals(test.getMep())) {
      msg = componentContext.getDeliveryChannel().createExchangeFactory().createInOnlyExchange();
      nm = msg.createMessage();
      ((InOnly) msg).setInMessage(nm);
    } else if(Mep.IN_OUT.equals(test.getMep())) {
      msg = componentContext.getDeliveryChannel().createExchangeFactory().createInOutExchange();
      nm = msg.createMessage();
      ((InOut) msg).setInMessage(nm);
    } else if(Mep.IN_OPTIONAL_OUT.equals(test.getMep())) {
      msg = componentContext.getDeliveryChannel().createExchangeFactory().createInOptionalOutExchange();
      nm = msg.createMessage();
      ((InOptionalOut) msg).setInMessage(nm);
    } else if(Mep.ROBUST_IN_ONLY.equals(test.getMep())) {
      msg = componentContext.getDeliveryChannel().createExchangeFactory().createRobustInOnlyExchange();
      nm = msg.createMessage();
      ((RobustInOnly) msg).setInMessage(nm);
    }

    // Set endpoint, service, interface
    if(endpoint != null) {
      // An endpoint is optional. When it is given, it must resolve for the service. When it is
      // absent, the exchange is addressed only by service and interface.
      if(componentContext.getEndpoint(service, endpoint) == null) {
        throw new MessagingException("Unable to find the endpoint '" + endpoint + "' with its associated service " + service + "'");
      }
      msg.setEndpoint(componentContext.getEndpoint(service, endpoint));
    }
    msg.setService(service);
    msg.setInterfaceName(interfaz);
    
    // Operation
    if(test.getOperation() != null) {
      msg.setOperation(test.getOperation());
    }
    
    // Properties
    for(Property property : test.getMessages().getProperty()) {
      // Properties at test level go on the exchange. Properties listed under In go on the In
      // message.
      msg.setProperty(property.getName(), property.getValue());
    }
    for(Property property : test.getMessages().getIn().getProperty()) {
      nm.setProperty(property.getName(), property.getValue());
    }
    
    // Content
    try {
      
      inContent = test.getMessages().getIn().getContent().getValue();
      // Values captured from earlier Out messages are substituted into the In content, and only
      // when at least one has been captured.
      if(! returnedUuids.isEmpty()) {
        inContent = IntegrationRegexUtils.substituteKey(inContent, returnedUuids);
      }
      
      // Encoding to UTF-8 cannot throw UnsupportedEncodingException, since every Java platform
      // must support UTF-8.
      nm.setContent(new StreamSource(new ByteArrayInputStream(inContent.getBytes(UTF8))));

    } catch (UnsupportedEncodingException e) {
      // Never occurs
      e.printStackTrace();
    }

    for(Attachment attachment : test.getMessages().getIn().getAttachment()) {
      
      DataSource dataSource;
          
      // This content type is used when the file gives none.
      String contentType = "application/octet-stream";
      if(attachment.getContentType() != null) {
        contentType = attachment.getContentType();
      }
      
      // Inline value text is used when no file is named. A named file must exist. A relative path
      // is resolved against the working directory.
      if(attachment.getFile() == null) {
        dataSource = new ByteArrayDataSource(attachment.getValue().getBytes(), contentType);
      } else {
        File attachmentFile = new File(attachment.getFile());
        if(! attachmentFile.exists()) {
          throw new IOException("File '" + attachmentFile.getCanonicalPath() + "' do not exist");
        }
        dataSource = new FileDataSource(attachmentFile);
      }
      
      nm.addAttachment(attachment.getName(), new DataHandler(dataSource));
    }
    
    return msg;
  }
   
  /**
   * Get transformer.<br/>
   * 
   * @return Transformer.
   * @throws TransformerConfigurationException Unable to create transformer.
   */
  private static synchronized Transformer getTransformer() throws TransformerConfigurationException {

    // One Transformer is created on first use and then reused. All callers run on the main thread.
    if(transformer == null) {
      transformer = TransformerFactory.newInstance().newTransformer();
    } 
    
    return transformer;
  }
  
  /**
   * Display usage and exit.<br/>
   */
  private static void usage() {
    System.out.println("PEtALS integration RMI client usage: -integration integrationFilePath [-properties rmiPropertiesFilePath] ");
    System.out.println("-integration : the absolute location of the integration file");
    System.out.println("-properties : the absolute location of the RMI properties file");
    // Callers rely on this exit, so code after a usage() call never runs.
    System.exit(-1);
  }
}
