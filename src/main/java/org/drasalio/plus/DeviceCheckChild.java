/*
 * Runs as a separate process that checks one OpenCL device for working atomics. It picks the
 * device by platform and device index from its two arguments, builds kernel source read from
 * standard input under OpenCL 1.2, and runs a kernel named check_atomics on two buffers. The
 * result goes to standard output, and the exit code is 0 only when the check passes. Any
 * exception, from bad arguments to a failed build, prints a message and exits with 1.
 */
package org.drasalio.plus;

import static org.jocl.CL.*;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

class DeviceCheckChild {

    public static void main(final String[] args) {
        try {
            // A missing or non-numeric argument throws here, and an out-of-range index throws at
            // the array lookup below; both end in the catch with exit code 1.
            final int platformIdx = Integer.valueOf(args[0]);
            final int deviceIdx = Integer.valueOf(args[1]);

            // With exceptions enabled, JOCL throws a CLException for an error status instead of
            // returning it, so OpenCL failures also reach the catch block.
            CL.setExceptionsEnabled(true);

            // Get all platforms
            final int[] numPlatformsArray = new int[1];
            // Standard two-call query: the first call only fills in the count, which sizes the
            // array for the second call.
            CL.clGetPlatformIDs(0, null, numPlatformsArray);
            cl_platform_id[] platforms = new cl_platform_id[numPlatformsArray[0]];
            CL.clGetPlatformIDs(platforms.length, platforms, null);

            // Get the selected platform
            final cl_platform_id platform = platforms[platformIdx];

            // Initialize the context properties
            final cl_context_properties properties = new cl_context_properties();
            properties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);

            // Get the number of devices
            final int[] numDevicesArray = new int[1];
            CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, 0, null, numDevicesArray);
            cl_device_id[] devices = new cl_device_id[numDevicesArray[0]];
            CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, numDevicesArray[0], devices, null);

            // Get the device matching the index
            final cl_device_id device = devices[deviceIdx];

            // Create the context for this platform
            final cl_context context = clCreateContext(properties, 1,
                new cl_device_id[] { device },
                null, null, null);

            final cl_command_queue commandQueue = clCreateCommandQueueWithProperties(context, device, null, null);

            // Get the kernel source
            final String source = readStandardInput();

            // Create the Program with source code, and build it
            cl_program program = clCreateProgramWithSource(context, 1, new String[] { source }, null, null);
            // The source must define check_atomics; otherwise the build or clCreateKernel fails
            // and the process exits with 1.
            clBuildProgram(program, 0, null, "-cl-std=CL1.2", null, null);

            boolean allChecksPassed = true;

            //---------------------------
            // Check device atomics feature
            //---------------------------
            boolean passedAtomics = true;
            {
                final cl_kernel atomicsKernel = clCreateKernel(program, "check_atomics", null);
                final int localWorkSize = 32;
                // 32 work-groups of 32 work-items give 1024 work-items in total.
                final int globalWorkSize = localWorkSize * 32;

                final long[] almostGlobalSum = new long[1];
                final long[] globalSum = new long[1];
                Pointer almostGlobalSumPointer = Pointer.to(almostGlobalSum);
                Pointer globalSumPointer = Pointer.to(globalSum);

                // CL_MEM_COPY_HOST_PTR fills the buffer from the host array, which is newly
                // allocated and so starts at zero.
                final cl_mem globalSumMem = clCreateBuffer(context, CL_MEM_READ_WRITE | CL_MEM_COPY_HOST_PTR,
                                                           4, globalSumPointer, null);
                final cl_mem almostGlobalSumMem = clCreateBuffer(context, CL_MEM_READ_WRITE | CL_MEM_COPY_HOST_PTR,
                                                                 4, almostGlobalSumPointer, null);

                clSetKernelArg(atomicsKernel, 0, Sizeof.cl_mem, Pointer.to(globalSumMem));
                clSetKernelArg(atomicsKernel, 1, Sizeof.cl_mem, Pointer.to(almostGlobalSumMem));
                // A non-zero status from the enqueue marks the check failed without reading the
                // buffers back.
                if (clEnqueueNDRangeKernel(commandQueue, atomicsKernel, 1, null,
                                           new long[] { globalWorkSize }, new long[] { localWorkSize },
                                           0, null, null) != 0) {
                    passedAtomics = false;
                } else {
                    // Blocking reads make sure the host arrays hold the kernel's results before
                    // the comparisons below.
                    clEnqueueReadBuffer(commandQueue, globalSumMem, true, 0, 4, globalSumPointer,
                                        0, null, null);
                    clEnqueueReadBuffer(commandQueue, almostGlobalSumMem, true, 0, 4, almostGlobalSumPointer,
                                        0, null, null);
                    clReleaseMemObject(globalSumMem);
                    clReleaseMemObject(almostGlobalSumMem);
                    clReleaseKernel(atomicsKernel);

                    // The first value must equal the number of work-items, 1024 here.
                    if (almostGlobalSum[0] != globalWorkSize) {
                        passedAtomics = false;
                    } else {
                        // The second value must equal 0 + 1 + ... + (globalWorkSize - 1), so it is
                        // compared with n(n+1)/2 for n = 1023, which gives 1023 * 1024 / 2 =
                        // 523776.
                        long n = globalWorkSize - 1;
                        long sum = n * (n + 1) / 2;
                        if (globalSum[0] != sum) {
                            passedAtomics = false;
                        }
                    }
                }
            }
            System.out.println("Device atomics test " + (passedAtomics ? "PASSED" : "FAILED"));
            allChecksPassed = allChecksPassed && passedAtomics;
            //-----------------------------------------------

            // Clean up
            clReleaseProgram(program);
            clReleaseCommandQueue(commandQueue);
            clReleaseContext(context);

            // The exit code carries the overall result to whatever started this process.
            if (allChecksPassed) {
                System.out.println("All device checks passed.");
                System.exit(0);
            } else {
                System.out.println("At least one device check failed.");
                System.exit(1);
            }

        } catch (Exception e) {
            System.out.println("Something went wrong when checking device");
            System.exit(1);
        }

    }

    /**
     * Reads standard input up to end of stream and decodes it as UTF-8. The try-with-resources
     * also closes System.in, so this can only be called once per process.
     */
    private static String readStandardInput() throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(System.in)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
