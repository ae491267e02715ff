package org.drasalio.plus;

import java.io.IOException;

import org.drasalio.geometry.FitEllipsoid;
import org.jocl.CL;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;
import org.jocl.cl_queue_properties;

/** 
 * A class implementing methods for GPGPU operations in the OpenCL
 * framework
 */
public class MeanInterceptLength implements DrasaLioPlusSingleton
{

        /** A list of devices available in each platform */
        static cl_device_id[][] devices;
    
        /** A list of contexts (one per device) */
	static cl_context[] contexts;
    
        /** A list of command queues (two per device) */
        public static cl_command_queue[] commandQueues;
	
        /** Array containing the programs (one per context) */
        private static cl_program[] anisotropy_programs;
	
        private static final int WORK_GROUP_SIZE = 32;
	
        public static int N_PROBES;

	public static int GLOBAL_WORK_SIZE;
	
	/** Two command queues allocated per device */
	private static final int INITIALISED_THREADS_PER_DEVICE = 2;
        
	static double VECTOR_INCREMENT;
	public static double STABILITY;
	public static int MIN_ITERATIONS_STABILITY;	
	public static int MIN_ITERATIONS_DA;

	/** Tracks whether a termination request is received */
	public static boolean isTerminated = false;

	public double[][] interceptVectors;	
	double[][] interceptLengths;	

	public static cl_kernel[] anisotropy_kernels;
	
	/** Singleton instance */
	private static volatile MeanInterceptLength instance;
	
	/**
	 * Private singleton constructor
	 */
	private MeanInterceptLength()
	{	
	    try {
	        initialize();	
	    } catch (Exception e) {
	        System.out.println("Something went wrong (" + e.getMessage() + ") when initialising Mean Intercept Length. Run Check GPUs and try again.");
	        devices = null;
	    }
	}
	
	/**
	 * Thread-safe singleton instance getter
	 * @return Mean Intercept Length singleton instance
	 */
	static MeanInterceptLength getInstance() 
	{
	    if (instance == null || devices == null) {
	        instance = null;
	        synchronized (MeanInterceptLength.class) {
	            if (instance == null) {
	            	System.out.println("Instantiating a new MeanInterceptLength instance");
	                instance = new MeanInterceptLength();
	            } else {
	                System.out.println("Reusing existing MeanInterceptLength instance");
	            }
	        }
	    }
	    return instance;
	}
	
	public static MeanInterceptLength getActiveInstance()
	{
	    return instance;
	}

	static double[][] scaleVectors(double[][] vectors) {
		double[][] scaledVectors = new double[vectors.length][3];
		
		for (int i = 0; i < vectors.length; i++) {
			double x = vectors[i][0];
			double y = vectors[i][1];
			double z = vectors[i][2];
			double length = vectors[i][3];
			scaledVectors[i] = new double[] { x * length, y * length, z * length };
		}
		return scaledVectors;
	}

	public static double calculateAnisotropy(double[][] vectors) {
		double anisotropy = 0;
		double[] radii;	
		
        // scaledVectors holds one x, y, z triplet per vector, scaled by its fourth component
		double[][] scaledVectors = scaleVectors(vectors); 
        // Fit ellipsoid to scaled vectors
		Object[] ellipsoidObjects = FitEllipsoid.yuryPetrov(scaledVectors);
	    // Get radii
		radii = (double[]) ellipsoidObjects[1];
	        anisotropy = 1 - (1/(radii[0] * radii[0]))/(1/(radii[2] * radii[2]));	
	        if (anisotropy > 1) anisotropy = 1;
	        else if (anisotropy < 0) anisotropy = 0;

        return anisotropy;
	}
	
	
	/**
	 * Initialise Mean Intercept Length
	 */
	private static void initialize() throws IOException
	{		
		// Fetch the selected devices, then create contexts, programs, command queues and kernels
	    
		MeanInterceptLengthSettings.getInstance();
	    devices = MeanInterceptLengthSettings.getDevices();
	    MeanInterceptLengthSettings.getInstance();
	    String[][] deviceNames = MeanInterceptLengthSettings.getDeviceNames();
	    
	    int length = devices.length, totalDevices = 0;
	    for (int i = 0; i < length; i++) {
	        totalDevices += devices[i].length;
	    }

	    if (totalDevices == 0) { // Prevents an exception caused by no devices
	        devices = null;
	        instance = null;
	        throw new IOException("No CL devices available. Run Check GPUs and try again.");
	    }
	    
	    contexts = new cl_context[totalDevices];
		anisotropy_programs = new cl_program[totalDevices];
	    commandQueues = new cl_command_queue[totalDevices * INITIALISED_THREADS_PER_DEVICE];
		anisotropy_kernels = new cl_kernel[totalDevices * INITIALISED_THREADS_PER_DEVICE];
	    
	    cl_context_properties[] contextProperties = new cl_context_properties[length];
	    cl_platform_id[] platformIds = new cl_platform_id[length];
	    CL.clGetPlatformIDs(platformIds.length, platformIds, null); // Get the platform
	

	    int index = 0;
	    
	    for (int p = 0; p < length; p++) {
	    	int deviceCount = devices[p].length;
	        if (deviceCount != 0) {	        	
	            contextProperties[p] = new cl_context_properties();
	            contextProperties[p].addProperty(CL.CL_CONTEXT_PLATFORM, platformIds[p]);
	            for (int dev = 0; dev < deviceCount; dev++) {	            	
	                cl_device_id device = devices[p][dev];	                
	                // create context (associated with one device)
	                System.out.println("Initialising context, queues and kernels for " + deviceNames[p][dev]);
	                contexts[index] = CL.clCreateContext(contextProperties[p], 1, new cl_device_id[]{device}, null, null, null);
	                anisotropy_programs[index] =  CL.clCreateProgramWithSource(contexts[index], 1, new String[]{ Utilities.readFile("") }, null, null);
	                CL.clBuildProgram(anisotropy_programs[index], 0, null, "", null, null);
	                
	                // create two command queues for this device and context	                
	                for (int threads = 0; threads < INITIALISED_THREADS_PER_DEVICE; threads++) {
	                    cl_queue_properties prop = new cl_queue_properties();
	                    int qi = index * INITIALISED_THREADS_PER_DEVICE + threads;
	                    commandQueues[qi] = CL.clCreateCommandQueueWithProperties(contexts[index], device, prop, null);	
						anisotropy_kernels[qi] = CL.clCreateKernel(anisotropy_programs[index], "mil_kernel", null);						
	                    CL.clFinish(commandQueues[qi]);
	                }
	                index++;                
	            }
	        }
	    }	
	}
	
	/**
	 * Sets the termination flag.
	 */
	public static void terminate() {
	    isTerminated = true;
	}
	
	/**
	 * Release all OpenCL resources
	 */
	@Override
	public void shutdown()
	{
	    System.out.println("Shutting down " + getClass().getSimpleName() + " instance");
	    if (instance == null || devices == null) {
	        instance = null;
	        return;
	    }
	        
	    
	    /** Get the counts to loop over */
	    int contextCount = contexts.length, queuesCount = commandQueues.length;
	    
	    System.out.println("Clearing kernels...");
	    Utilities.clearKernels(new cl_kernel[][]{anisotropy_kernels});
	    
	    /** Release command queues */ 
	    System.out.println("Releasing command queues...");
	    for (int i = 0; i < queuesCount; i++) {
	    	CL.clReleaseCommandQueue(commandQueues[i]);
	    	commandQueues[i] = null;
	    }
	    
	    /** Release programs and contexts */
	    System.out.println("Releasing programs and contexts...");
	    for (int i = 0; i < contextCount; i++) {	    	
	    	CL.clReleaseProgram(anisotropy_programs[i]);
	    	anisotropy_programs[i] = null;
	        CL.clReleaseContext(contexts[i]);
	        contexts[i] = null;
	    }
	    
	    /** Release devices */
	    for (cl_device_id[] p : devices)
	        for (cl_device_id d : p)
	            CL.clReleaseDevice(d);
	    devices = null;
	
	    System.out.println("Setting instance to null...");
	    instance = null;
	}	
}
